/*
 * An ImageView that, when the theme attribute facebookPostExpandImages is true, shows its drawable
 * as the background and sizes itself to the given width at the drawable's aspect ratio. Otherwise
 * it behaves as a plain ImageView.
 */
package com.tellerix.android.newsfeed.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tellerix.fbnewsfeed.R;

public class SmartImageView extends ImageView {

	private boolean mExpandable;
	
	/**
	 * This constructor reads no attributes, so expandable mode stays off.
	 */
	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Theme);
		mExpandable = a.getBoolean(R.styleable.Theme_facebookPostExpandImages, false);
		a.recycle();
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Theme, defStyle, 0);
		mExpandable = a.getBoolean(R.styleable.Theme_facebookPostExpandImages, false);
        a.recycle();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// in expandable mode the image is drawn as a background scaled to the view width
		if (mExpandable) {
			setBackgroundDrawable(drawable);
		} else {
			super.setImageDrawable(drawable);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so that plain views, and expandable ones without a background
		// yet, keep the usual ImageView size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mExpandable && getBackground() != null) {
			int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
	        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
	        	// An UNSPECIFIED width gives no usable size to scale from.
	        	throw new IllegalStateException("SmartImageView in expandable mode should have layout_width=match_parent");
	        }
	        int width = View.MeasureSpec.getSize(widthMeasureSpec);
	        // Height keeps the aspect ratio with integer math: a 300x200 drawable at a width of
	        // 600 gives 200*600/300 = 400.
	        int height = getBackground().getIntrinsicHeight() * width / getBackground().getIntrinsicWidth();
	        setMeasuredDimension(width, height);
		}
	}
}
