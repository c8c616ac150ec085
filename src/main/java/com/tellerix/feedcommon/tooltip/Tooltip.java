/*
 * Displays a message in a PopupWindow under an anchor view, centred horizontally and at most 85%
 * of the anchor's width. The popup and its text view are built on the first show and reused; later
 * shows dismiss the open popup, set new text, remeasure and reposition. hide dismisses but keeps
 * the popup for reuse.
 */
package com.tellerix.feedcommon.tooltip;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tellerix.android.commons.view.CustomTypeFaceTextView;
import com.tellerix.android.feedcommon.R;

/**
 * Can be used to display and hide tooltips over the view.
 */
public class Tooltip {

	/**
	 * Width cap as a share of the anchor, e.g. anchor 400 px gives text at most 340 px wide.
	 */
	private static final float MAX_TIP_TO_ANCHOR_WIDTH_RELATION = 0.85F;
	private CustomTypeFaceTextView mPopupContent;
	private PopupWindow mPopupWindow;


	public void show(final View rotateImageView, final int messageResourceId)  {
		if (mPopupWindow == null) {
			final LayoutInflater inflater = LayoutInflater.from(rotateImageView.getContext());
			mPopupContent = (CustomTypeFaceTextView)inflater.inflate(R.layout.tooltip_view, null);
			mPopupWindow = new PopupWindow(mPopupContent);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		else {
			mPopupWindow.dismiss();
		}

		mPopupContent.setText(messageResourceId);
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(
				(int) (rotateImageView.getWidth() * MAX_TIP_TO_ANCHOR_WIDTH_RELATION),
				View.MeasureSpec.AT_MOST);

		// A height spec of 0 is UNSPECIFIED, so the text wraps to as many lines as it needs within
		// the width cap.
		mPopupContent.measure(widthSpec, 0);

		int margingTop = (int) rotateImageView.getContext().getResources().getDimension(R.dimen.tooltip_marging_top);

		mPopupWindow.setWidth(mPopupContent.getMeasuredWidth());
		mPopupWindow.showAtLocation(rotateImageView, Gravity.NO_GRAVITY, 0, 0);
		// Moves the popup from the anchor's origin: x offset 400/2 - 300/2 = 50 centres 300 px
		// content on a 400 px anchor; -1 keeps the current size.
		mPopupWindow.update(rotateImageView, rotateImageView.getWidth() / 2 - mPopupContent.getMeasuredWidth() / 2, margingTop, -1, -1);
	}

	public void hide() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
}
