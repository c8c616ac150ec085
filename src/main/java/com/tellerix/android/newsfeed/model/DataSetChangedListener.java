package com.tellerix.android.newsfeed.model;

/**
 * Lets adapter items ask their list to redraw after their data changes.
 */
public interface DataSetChangedListener {

    /**
     * Should be called when underlying view data view changes, possibly after getting
     * image asynchronously.
     */
    public void notifyDataSetChanged();
}
