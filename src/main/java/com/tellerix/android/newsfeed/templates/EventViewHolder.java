/*
 * Looks up the event views of the post layout once and fills them by text or image. The fill
 * methods pass no linkify manager.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;

public class EventViewHolder extends BaseViewHolder {
	final TextView mTitleView;
	final ViewGroup mMessageViewGroup;
	final TextView mDescriptionView;
	final ImageView mCoverPhoto;
	final TextView mDateView;
	final TextView mTimeView;

	public EventViewHolder(View rootView) {
		super(rootView);
		mTitleView = (TextView) rootView.findViewById(R.id.post_message);
		mMessageViewGroup = (ViewGroup) rootView.findViewById(R.id.post_message_group);
		mDescriptionView = (TextView) rootView.findViewById(R.id.post_event_description);
		mCoverPhoto = (ImageView) rootView.findViewById(R.id.post_event_cover_photo);
		mDateView = (TextView) rootView.findViewById(R.id.post_event_date);
		mTimeView = (TextView) rootView.findViewById(R.id.post_event_time);
	}

	public void fillImage(Drawable image, boolean validate, String imageUrl) {
		// View.INVISIBLE is passed to ImageHelper.setImage together with the view and the
		// drawable.
		ImageHelper.setImage(mCoverPhoto, image, View.INVISIBLE);
		if (validate) {
			// Size checking runs only when the caller asks for it.
			ImageHelper.validateImageSize(image, mCoverPhoto, imageUrl);
		}
	}

	public void fillTitle(String message) {
		boolean hasText = TextViewFillerHelper.fillText(mTitleView, message, null);
		// With no title text, the message group is set INVISIBLE, not GONE, so it keeps its space
		// in the layout.
		mMessageViewGroup.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
	}

	public void fillDescription(String description) {
		TextViewFillerHelper.fillText(mDescriptionView, description, null);
	}

	public void fillDate(String dateString) {
		TextViewFillerHelper.fillText(mDateView, dateString, null);
	}

	public void fillTime(String timeString) {
		TextViewFillerHelper.fillText(mTimeView, timeString, null);
	}

	public void recycleView() {
		// Drops the drawable so a reused holder does not keep a previous event's cover.
		mCoverPhoto.setImageDrawable(null);
	}
}
