/*
 * Extends ListAdapter with a hook to prefetch an item's images into a view, and a hook that
 * receives a recycled view with the shared images pool.
 */
package com.tellerix.feedcommon;

import android.view.View;
import android.widget.ListAdapter;

import com.tellerix.android.commons.images.ImagesPoolFragment;

public interface FeedAdapter extends ListAdapter {
	
	public void prefetchImages(Object item, View view);
	public void recycleViews(View view, ImagesPoolFragment imagesPool);

}
