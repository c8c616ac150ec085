/*
 * Shows the saved hashtags as one line of '#'-prefixed text, and opens TagEditActivity when
 * tapped. While the view is attached it observes the tags content URI. Each change, the attach
 * itself and the first view binding all call refreshTags, which builds the text off the UI thread
 * and hands it to setTags for the TextView. A tap sends the box's screen position so the editor
 * opens over the box, and picks whether the editor animates from the hashtag feed fragment's
 * displayed view.
 */
package com.tellerix.launcher.feed.hashtagfeed.tag_edit;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.ContentObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.hashtagfeed.HashtagFeed;
import com.tellerix.soho.R;

@EViewGroup(R.layout.tag_box)
public class TagBox extends LinearLayout {
	@ViewById
	TextView tagList;

	/**
	 * onChange only calls refreshTags, which moves its own work to a background thread.
	 */
	private final ContentObserver mTagChangeObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshTags();
		}
	};

	public TagBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@AfterViews
	protected void onAfterViews() {
		refreshTags();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Picks up any tag changes made while the view was detached.
		refreshTags();
		getContext()
				.getContentResolver()
				.registerContentObserver(HashtagContract.TagsList.CONTENT_URI, false,
						mTagChangeObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Matches the registration in onAttachedToWindow, so the resolver stops holding this view once
		// it is detached.
		getContext().getContentResolver().unregisterContentObserver(
				mTagChangeObserver);
	}

	/**
	 * Each tag gets a '#' prefix, and tags are joined by two spaces, the same as VISUAL_DELIMETER:
	 * {"news","art"} gives "#news  #art", and no tags give an empty string.
	 */
	@Background
	protected void refreshTags() {
		String[] tags = HashtagDAO.getTags(getContext());
		StringBuilder tagsBuilder = new StringBuilder();
		boolean firstIter = true;
		for (String tag : tags) {
			if (!firstIter) {
				tagsBuilder.append("  ");
			} else {
				firstIter = false;
			}
			tagsBuilder.append('#').append(tag);
		}
		setTags(tagsBuilder.toString());
	}

	@UiThread
	protected void setTags(String tagText) {
		tagList.setText(tagText);
	}

	private boolean determineAnimationNeed() {
		boolean animate = true;
		// The view's context must be an Activity, or this cast fails. Without a hashtag feed
		// fragment the editor animates.
		Activity activity = (Activity) getContext();
		FragmentManager fm = activity.getFragmentManager();
		HashtagFeed fragment = (HashtagFeed) fm
				.findFragmentByTag(FeedType.HASHTAG_FEED.id);
		if (fragment != null) {
			int view = fragment.getDisplayedView();
			// no animation while the hashtag feed displays view 2
			animate = view != 2;
		}
		return animate;
	}

	@Click(R.id.tag_box)
	protected void onEditTagsClicked() {
		int[] position = new int[2];
		getLocationOnScreen(position);
		boolean animate = determineAnimationNeed();
		// The box's left x is sent as both side margins, so the editor field opens at the box's
		// height with equal insets.
		TagEditActivity_.intent(getContext()).screenTopMargin(position[1])
				.screenLeftMargin(position[0]).screenRightMargin(position[0])
				.animate(animate).start();
	}

	/**
	 * Also true before the first background refresh has set any text.
	 */
	public boolean isEmpty() {
		return tagList.getText().length() == 0;
	}

}
