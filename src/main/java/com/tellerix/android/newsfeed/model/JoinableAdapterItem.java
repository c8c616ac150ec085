/*
 * Adapter item that may merge with another joinable item into one item.
 */
package com.tellerix.android.newsfeed.model;

public interface JoinableAdapterItem extends AdapterItem {

    public boolean canJoinWith(JoinableAdapterItem other);

    public AdapterItem join(JoinableAdapterItem other);
}
