package com.tellerix.launcher.feed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.soho.R;

@EViewGroup(R.layout.feed_title)
public class FeedTitleView extends RelativeLayout {

	private FeedType mFeedType;
	/**
	 * The color layer is kept as a field so setColor can recolor the background later without
	 * rebuilding the layered drawable.
	 */
	private final ColorDrawable mColorDrawable = new ColorDrawable();
	
	@ViewById
	protected TextView titleText;
	
	@ViewById
	protected ImageView shoutButton;
	
	@ViewById
	protected ImageView titleArrow;
	
	private OnShoutListener mShoutListener;
	
	/**
	 * The listener is read at click time, so setting or clearing it later takes effect; with no
	 * listener set, the click is ignored.
	 */
	private final OnClickListener mShoutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mShoutListener != null) {
				mShoutListener.onClick(FeedTitleView.this);
			}
		}
	};

	public FeedTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FeedTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedTitleView(Context context) {
		super(context);
	}

	/**
	 * Runs once the child views are bound. The color is layer 0, so title_overlay is drawn on top
	 * of it.
	 */
	@AfterViews
	public void initViews() {
		Drawable[] layers = new Drawable[2];
		layers[0] = mColorDrawable;
		layers[1] = getResources().getDrawable(R.drawable.title_overlay);
		
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		setBackgroundDrawable(layerDrawable);
		shoutButton.setOnClickListener(mShoutClickListener);
	}
	
	public ImageView getTitleArrowView() {
		return titleArrow;
	}
	
	public FeedType getFeedType() {
		return mFeedType;
	}

	public void setFeedType(FeedType feedType) {
		// Customization runs only when the type changes; setting the same type again does nothing.
		if (mFeedType != feedType) {
			mFeedType = feedType;
			mFeedType.customizeTitle(this);
		}
	}

	/**
	 * Updates title background color
	 */
	public void setColor(int color) {
		mColorDrawable.setColor(color);
	}
	
	/**
	 * Updates title text
	 */
	public void setTitle(int titleId) {
		titleText.setText(titleId);
	}
	
	/**
	 * Sets drawable for the arrow
	 */
	public void setTitleArrow(int drawableId) {
		titleArrow.setImageResource(drawableId);
	}

	/**
	 * Sets drawable for the shout button
	 */
	public void setShoutButtonDrawable(int drawableId) {
		shoutButton.setImageResource(drawableId);
	}

	public void setShoutEnabled(boolean isShoutEnabled) {
		shoutButton.setEnabled(isShoutEnabled);
	}
	
	public void setShoutButtonVisibility(int visibility) {
		shoutButton.setVisibility(visibility);
		// The button's word, laid over it, comes and goes with it.
		findViewById(R.id.shout_label).setVisibility(visibility);
	}

	/**
	 * Sets listener for the shout button
	 */
	public void setShoutListener(OnShoutListener listener) {
		mShoutListener = listener;
	}

	/**
	 * Callback that is invoked when shout button is pressed
	 *
	 */
	public interface OnShoutListener {
		
		/**
		 * Provides reference to the title where click was performed
		 */
		void onClick(FeedTitleView titleView);
	}
	
	/**
	 * Makes this instance of {@link FeedTitleView} look same to another one
	 * @param titleView to copy state from
	 */
	public void copyState(FeedTitleView titleView) {
		// Copies only the shout button's enabled state; color, title, arrow and drawables are left
		// as they are.
		setShoutEnabled(titleView.shoutButton.isEnabled());
	}
}
