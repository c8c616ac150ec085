package com.tellerix.android.commons.view.animation.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands or collapses a view: animates its layout height and its top and bottom margins from
 * their values when the animation starts to the ones given, asking for a new layout each frame.
 */
public class ChangeYSizeAnimation extends Animation {

	public static class MarginSpec {
		final int top;
		final int bottom;

		public MarginSpec(int top, int bottom) {
			this.top = top;
			this.bottom = bottom;
		}
	}

	/** The height to reach, in pixels; the view keeps it when the animation ends. */
	public static class HeightSpec {
		final int target;

		public HeightSpec(int target) {
			this.target = target;
		}

		int getFinalHeight() {
			return target;
		}
	}

	/** Grows to the measured height of a MATCH_PARENT view, then gives it MATCH_PARENT back. */
	public static class MatchParentHeightSpec extends HeightSpec {
		public MatchParentHeightSpec(int target) {
			super(target);
		}

		@Override
		int getFinalHeight() {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	/** Grows to the measured height of a WRAP_CONTENT view, then gives it WRAP_CONTENT back. */
	public static class WrapContentHeightSpec extends HeightSpec {
		public WrapContentHeightSpec(int target) {
			super(target);
		}

		@Override
		int getFinalHeight() {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	private final View mView;
	private final HeightSpec mHeightSpec;
	private final MarginSpec mMarginSpec;
	private int mStartHeight;
	private int mStartTopMargin;
	private int mStartBottomMargin;

	public ChangeYSizeAnimation(View view, HeightSpec heightSpec, MarginSpec marginSpec) {
		mView = view;
		mHeightSpec = heightSpec;
		mMarginSpec = marginSpec;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		mStartHeight = lp.height >= 0 ? lp.height : mView.getHeight();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			mStartTopMargin = ((ViewGroup.MarginLayoutParams) lp).topMargin;
			mStartBottomMargin = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		lp.height = interpolatedTime < 1f ? between(mStartHeight, mHeightSpec.target, interpolatedTime)
				: mHeightSpec.getFinalHeight();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			mlp.topMargin = between(mStartTopMargin, mMarginSpec.top, interpolatedTime);
			mlp.bottomMargin = between(mStartBottomMargin, mMarginSpec.bottom, interpolatedTime);
		}
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	private static int between(int from, int to, float fraction) {
		return from + Math.round((to - from) * fraction);
	}
}
