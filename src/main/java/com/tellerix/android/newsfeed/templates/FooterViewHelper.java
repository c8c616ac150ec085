/*
 * Fills a post footer with the comment count, the like count and the like button, through view
 * references gathered by the nested holder. The holder also enlarges the like button's touch area
 * once the button's parent has been laid out.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellerix.android.commons.downloader.ImagePool;
import com.tellerix.fbnewsfeed.R;

class FooterViewHelper {

	void fillView(final FooterViewHolder viewHolder, final int commentsCount,
			final int likesCount, final boolean isLikable) {
		fillCommentsCount(viewHolder, commentsCount);
		fillLikesCount(viewHolder, likesCount);
		fillLikeButton(viewHolder, isLikable);

	}
	public void recycleView(final View view, final FooterViewHolder viewHolder) {
	}
	public void fillImagePool(final ImagePool imagePool) {
	}

	/**
	 * A post that cannot be liked gets a disabled, invisible button that still reserves its space.
	 */
	private void fillLikeButton(final FooterViewHolder viewHolder,
			final boolean isLikable) {
		if (isLikable) {
			viewHolder.likeButton.setEnabled(true);
			viewHolder.likeButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.likeButton.setEnabled(false);
			viewHolder.likeButton.setVisibility(View.INVISIBLE);
		}

	}

	private void fillCommentsCount(final FooterViewHolder viewHolder,
			final int commentsCount) {
		if (commentsCount > 0) {
			viewHolder.commentsCountView.setText(String.valueOf(commentsCount));
			viewHolder.commentsCountView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.commentsCountView.setVisibility(View.GONE);
		}

	}

	private void fillLikesCount(final FooterViewHolder viewHolder,
			final int likesCount) {
		if (likesCount > 0) {
			viewHolder.likesCountView.setText(String.valueOf(likesCount));
			viewHolder.likesCountView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.likesCountView.setVisibility(View.GONE);
		}

	}

	public static class FooterViewHolder {
		TextView	 commentsCountView;

		TextView	 likesCountView;

		ToggleButton likeButton;

		ProgressBar likeProgress;

		public FooterViewHolder(final View view) {
			commentsCountView = (TextView) view
					.findViewById(R.id.post_comments_count);
			likesCountView = (TextView) view.findViewById(R.id.post_likes_count);
			likeButton = (ToggleButton) view.findViewById(R.id.like);
			likeProgress = (ProgressBar) view.findViewById(R.id.progress_bar);

			final View parent = (View) likeButton.getParent();
			// The hit rect is valid only after layout, so the enlargement is posted to the
			// parent's message queue instead of being done in the constructor.
			parent.post(new Runnable() {

				@Override
				public void run() {
					final Rect r = new Rect();
					likeButton.getHitRect(r);
					// Grows the tappable area by 8 pixels on every side; the value is in raw
					// pixels, not scaled by density.
					r.top -= 8;
					r.left -= 8;
					r.bottom += 8;
					r.right += 8;
					// The delegate is set on the parent and replaces any delegate the parent had.
					parent.setTouchDelegate(new TouchDelegate(r, likeButton));
				}
			});
		}

		/**
		 * Applies one visibility value to all four footer views at once.
		 */
		void setVisibility(final int visibility) {
			commentsCountView.setVisibility(visibility);
			likesCountView.setVisibility(visibility);
			likeButton.setVisibility(visibility);
			likeProgress.setVisibility(visibility);
		}

	}

}
