/*
 * Draws a background bitmap behind the pager's pages that scrolls more slowly than the pages do. A
 * window half the bitmap's width is stretched over the visible page. As the scroll offset runs
 * from 0 to the last page's offset, the window's left edge moves from 0 to the bitmap's right end
 * minus the window width.
 */
package com.tellerix.launcher.firstuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.tellerix.soho.R;

public class ParallaxScrollingViewPager extends FixedScrollDurationViewPager {

	private static final int BACKGROUND_DRAWABLE_RES_ID = R.drawable.bg_first_use;

	private static final float PARALLAX_COEFFICIENT = 0.5f;

	private Bitmap mBackground;

	private int mWindowWidth;

	private int mPageWidth;

	private float mCoordinateCorrection;

	private Rect mDestRect = new Rect();

	private Rect mSrcRect = new Rect();

	public ParallaxScrollingViewPager(Context context) {
		super(context);
		init();
	}

	public ParallaxScrollingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mBackground = BitmapFactory.decodeResource(getResources(), BACKGROUND_DRAWABLE_RES_ID);
		// With a 1200 px wide bitmap the source window is 600 px wide.
		mWindowWidth = (int)(mBackground.getWidth() * PARALLAX_COEFFICIENT);
		mSrcRect.right = mWindowWidth;
		mSrcRect.bottom = mBackground.getHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPageWidth = w;
		mDestRect.right = w;
		mDestRect.bottom = h;

		final float leftXSpaceSource = mBackground.getWidth() - mWindowWidth;
		// The adapter must already be set when the view is sized, because the page count comes
		// from it.
		final float leftXSpaceDest = w * (getAdapter().getCount() - 1);
		// For a 1200 px bitmap, 3 pages and w = 720, this is 600 / 1440 ≈ 0.417 source pixels for
		// each scrolled pixel.
		mCoordinateCorrection = (1f * leftXSpaceSource) / leftXSpaceDest;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateBackgroundPosition(l);
	}

	private void updateBackgroundPosition(int destLeft) {
		// The canvas is shifted by the scroll offset, so placing the destination at the scroll x
		// keeps the background over the visible page.
		mDestRect.left = destLeft;
		mDestRect.right = mPageWidth + destLeft;
		// At scroll x 720 (page two) with the correction above, the window starts at source x 300.
		final int srcLeft = (int)(destLeft * mCoordinateCorrection);
		mSrcRect.left = srcLeft;
		mSrcRect.right = mWindowWidth + srcLeft;
	}

	@Override
	protected void onDraw(Canvas c) {
		// Painted before super.onDraw so the pages draw on top of the background.
		c.drawBitmap(mBackground, mSrcRect, mDestRect, null);
		super.onDraw(c);
	}
}
