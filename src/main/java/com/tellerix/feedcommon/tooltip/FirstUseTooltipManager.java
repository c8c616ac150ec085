package com.tellerix.feedcommon.tooltip;

import android.view.View;

public interface FirstUseTooltipManager {

	/**
	 * If returns {@code true} then first use tooltip should be shown.
	 * @return Should first use tooltip be shown ?
	 */
	boolean shouldShow();
 
	/**
	 * Shows the first use tooltip anchored to the specified view.
	 * @param view
	 */
	void show(final View view);
	
	/**
	 * Will hide any existing visual appearance of first use tooltip
	 */
	void hide();
}
