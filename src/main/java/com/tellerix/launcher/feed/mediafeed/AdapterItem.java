/*
 * Contract for one row of the media feed list: each item reports one of the view type constants,
 * builds its view, binds data and images into it, and can prefetch images beforehand.
 */
package com.tellerix.launcher.feed.mediafeed;

import android.view.View;
import android.view.ViewGroup;

import com.tellerix.launcher.feed.commons.BetterImagePool;

public interface AdapterItem {
	public static final int TYPE_BASIC = 0;
	public static final int TYPE_SECTION_SPLITTER = 1;
	public static final int TYPE_PPL = 2;
	public static final int TYPE_PLL = 3;
	public static final int TYPE_TWO_PHOTOS = 4;
	public static final int TYPE_NUMBER = 5;

	int getViewType();
	
	View createView(ViewGroup parent);

	void fillView(View view, BetterImagePool imagePool);

	long getId();

	void prefetchImages(BetterImagePool imagePool);
}
