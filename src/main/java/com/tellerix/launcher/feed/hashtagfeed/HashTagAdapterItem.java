package com.tellerix.launcher.feed.hashtagfeed;

import android.view.View;
import android.view.ViewGroup;

import com.tellerix.launcher.feed.commons.BetterImagePool;

/**
 * Items come from LayoutLogic.processAdapterItems in HashTagFeedLoader and reach HashTagAdapter
 * through setData with the tags used for highlighting.
 */
public interface HashTagAdapterItem {

    /** Returns the id used to address the item. */
    public long getId();

    /**
     * Associates a {@link View} with this item. The view will be later bound with data by
     * {@link #bindData(View, BetterImagePool, String[])}
     */
    public View createView(ViewGroup parent);

    public int getViewType();

    /** Binds data to bound view. */
    public void bindData(View v, BetterImagePool imagePool, String[] highlight);

    /** Does nothing if not an image item */
    public void prefetchImages(BetterImagePool pool);
}
