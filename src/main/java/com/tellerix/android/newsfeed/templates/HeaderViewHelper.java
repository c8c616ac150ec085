/*
 * Fills a post header with the author name, picture and timestamp, using views that the nested
 * holder looks up once.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;

class HeaderViewHelper {

	void fillView(final HeaderViewHolder viewHolder, final String userName,
			final Drawable userPicture, final String timestamp) {
		fillTimeStamp(viewHolder, timestamp);

		viewHolder.userNameView.setText(userName);
		// Without a picture, the default avatar resource is shown, so a reused row never keeps
		// another author's picture.
		if (userPicture != null) {
			viewHolder.userPictureView.setImageDrawable(userPicture);
		} else {
			viewHolder.userPictureView.setImageResource(R.drawable.ic_avatar);
		}
	}

	private void fillTimeStamp(final HeaderViewHolder viewHolder,
			final String timestamp) {
		viewHolder.postTimestampView.setText(timestamp);
	}

	/**
	 * Clears only the picture so the old drawable is released; the text views are overwritten on
	 * the next fill.
	 */
	void recycleView(final View view, final HeaderViewHolder viewHolder) {
		viewHolder.userPictureView.setImageDrawable(null);
	}

	static class HeaderViewHolder {

		final TextView userNameView;

		final ImageView userPictureView;

		final TextView postTimestampView;

		public HeaderViewHolder(final View view) {
			userNameView = (TextView) view.findViewById(R.id.post_user_name);
			userPictureView = (ImageView) view
					.findViewById(R.id.post_user_picture);
			postTimestampView = (TextView) view.findViewById(R.id.post_timestamp);
		}
	}
}
