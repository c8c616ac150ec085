package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the width it is given and a height that keeps the image's aspect
 * ratio. The image size is given with the drawable, so the view has its final height while the
 * image is still loading.
 */
public class FitWidthImageView extends ImageView {

	private int mImageWidth;
	private int mImageHeight;

	public FitWidthImageView(Context context) {
		super(context);
	}

	public FitWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param d the image, or null while it loads
	 * @param imageWidth width of the image; 0 if unknown (then the drawable's own size is used)
	 * @param imageHeight height of the image; 0 if unknown
	 */
	public void setDrawable(Drawable d, int imageWidth, int imageHeight) {
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		setImageDrawable(d);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int imageWidth = mImageWidth;
		int imageHeight = mImageHeight;
		Drawable d = getDrawable();
		if ((imageWidth <= 0 || imageHeight <= 0) && d != null) {
			imageWidth = d.getIntrinsicWidth();
			imageHeight = d.getIntrinsicHeight();
		}
		if (imageWidth > 0 && imageHeight > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, (int) ((long) width * imageHeight / imageWidth));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
