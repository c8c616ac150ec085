/*
 * Link item layout strategy: creates the view, then fills a LinkViewHolder with the image and its
 * URL.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LinkAdapterDelegate {

    public View createView(LayoutInflater inflater, ViewGroup parent);

    public void fillView(LinkViewHolder holder, Drawable image, String url);
}
