/*
 * Lets the user edit their hashtags in a TagEditor placed over the TagBox that launched it, with a
 * trending-tags list below. The extras carry the box's screen position, which applyMargins turns
 * into layout margins, and whether to animate. Saved tags are loaded in the background into the
 * editor. A commit (GO or Enter, the refresh image, a trend tap, or a background tap after edits)
 * reads the editor's tags, stores them, runs a sync, then closes through animateFinish. mAnimating
 * and mFinishing keep the list's slide-in and slide-out from overlapping or repeating.
 */
package com.tellerix.launcher.feed.hashtagfeed.tag_edit;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.tooltip.Tooltip;
import com.tellerix.launcher.feed.hashtagfeed.HashTagFeedCompositeUtil;
import com.tellerix.launcher.feed.hashtagfeed.trends.TrendsListSetupHelper;
import com.tellerix.soho.R;

@EActivity(R.layout.activity_tag_edit)
public class TagEditActivity extends Activity {

	@ViewById
	TagEditor tagEdit;

	@ViewById
	View tagEditRootView;

	@ViewById
	View tagEditContainer;

	@ViewById
	ListView trendingTagsList;

	/**
	 * Screen coordinates of the TagBox in pixels.
	 */
	@Extra
	int screenTopMargin, screenLeftMargin, screenRightMargin;

	@Extra
	boolean animate;

	private final Tooltip mTooltip = new Tooltip();
	
	/**
	 * Set while the enter animation runs. While it is set, further calls to it are ignored.
	 */
	private boolean mAnimating;

	/**
	 * Set once the exit animation has started. While it is set, further calls to it are ignored.
	 */
	private boolean mFinishing;

	private TrendsListSetupHelper mTrendsListSetupHelper;
	
	/**
	 * The top margin moves the box's screen y into the root view's space: a box at y 300 under a
	 * root that starts at y 75 gives 225. Before layout the root's width is 0 and its screen
	 * position is not final, so the call reposts itself until layout has run.
	 */
	private void applyMargins() {
		if (tagEditRootView.getWidth() > 0) {
			int[] position = new int[2];
			tagEditRootView.getLocationOnScreen(position);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tagEditContainer
					.getLayoutParams();
			params.topMargin = screenTopMargin - position[1];
			params.leftMargin = screenLeftMargin;
			params.rightMargin = screenRightMargin;
			tagEditContainer.requestLayout();

			params = (ViewGroup.MarginLayoutParams) trendingTagsList.getLayoutParams();
			params.leftMargin = screenLeftMargin;
			params.rightMargin = screenRightMargin;
			trendingTagsList.requestLayout();

		} else {
			// not laid out yet, retry after layout
			tagEditRootView.post(new Runnable() {
				@Override
				public void run() {
					applyMargins();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		INQAnalyticsFactory.getDefault().start(this,
				getResources().getInteger(R.integer.ga_dispatchPeriod));
	}

	@Override
	protected void onStop() {
		super.onStop();
		mTooltip.hide();
		INQAnalyticsFactory.getDefault().stop(this);
	}

	@AfterViews
	protected void onAfterViews() {
		applyMargins();
		refreshTags();
		setupTrendsList();
		tagEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				// GO comes from the soft keyboard. A hardware Enter is matched on key down only,
				// so one press commits once.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onTagsEdited();
					result = true;
				}
				return result;
			}
		});

		tagEdit.setTagLimit(TagConstants.MAX_EDITABLE_TAGS);
		tagEdit.setOnTagsChangedListener(new TagEditor.OnTagsChangedListener() {
			@Override
			public void onTagsLimitReached() {
				mTooltip.show(tagEditContainer, R.string.hashtag_tag_limit_hint);
			}
		});
	}
	
	private void setupTrendsList() {
		mTrendsListSetupHelper = new TrendsListSetupHelper(this);
		mTrendsListSetupHelper
				.setOnTrendClickListener(new TrendsListSetupHelper.OnTrendClickListener() {
					@Override
					public void onTrendClicked(String tag) {
						// The trend replaces the whole field, so the commit saves just that tag.
						tagEdit.setText(tag);
						onTagsEdited();
					}
				});
		mTrendsListSetupHelper.setup(0, tagEditRootView);
		mTrendsListSetupHelper
				.setHeaderView(R.layout.trends_list_header_default);
	}

	/**
	 * Reads on a background thread and passes the array to setTags, which fills the editor on the
	 * UI thread.
	 */
	@Background
	protected void refreshTags() {
		String[] tags = HashtagDAO.getTags(this);
		setTags(tags);
	}

	/**
	 * The store and the composite sync both finish here, off the UI thread, before the screen
	 * starts to close.
	 */
	@Background
	protected void updateTags(String[] tags) {
		HashtagDAO.updateTags(this, tags);
		new HashTagFeedCompositeUtil().executeSync(this);
		animateFinish();
	}

	@UiThread
	protected void setTags(String[] tags) {
		tagEdit.setTags(tags);
	}

	/**
	 * applyAllTags turns a typed but unfinished last word into a tag before getTags reads the
	 * spans.
	 */
	private void onTagsEdited() {
		tagEdit.applyAllTags();
		String[] tags = tagEdit.getTags();
		updateTags(tags);
	}

	@Click(R.id.refresh_tags_image_view)
	protected void onRefreshTagsClick() {
		onTagsEdited();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. The flags keep a second slide from starting while one runs or the
		// screen is closing.
		animateTrendingsAppearance();
	}

	@UiThread
	protected void animateTrendingsAppearance() {
		if (!animate) {
			trendingTagsList.setVisibility(View.VISIBLE);
		} else if (!mAnimating && !mFinishing) {
			// prevent starting another animation while this one or the exit one runs
			mAnimating = true;

			// Slides the list down from one of its own heights above into place, after a 400 ms
			// delay and over 400 ms. Fill-before holds it at the start position during the delay.
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					0f, Animation.RELATIVE_TO_SELF, -1f,
					Animation.RELATIVE_TO_SELF, 0f);
			animation.setFillBefore(true);
			animation.setFillAfter(false);
			animation.setFillEnabled(true);
			animation.setStartOffset(400);
			animation.setDuration(400);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					trendingTagsList.setVisibility(View.VISIBLE);
					mAnimating = false;
				}
			});
			trendingTagsList.startAnimation(animation);
		}
	}

	@Click(R.id.background)
	protected void onBackgroundClick() {
		// A tap outside saves only when the text changed since the editor was last loaded.
		// Otherwise it just closes.
		if (tagEdit.hasTextChangedAfterLastInit()) {
			onTagsEdited();
		} else {
			animateFinish();
		}
	}

	@Override
	public void onBackPressed() {
		animateFinish();
	}

	@UiThread
	protected void animateFinish() {
		if (!animate) {
			finish();
		} else if (!mFinishing) {
			// prevent starting another animation while this one runs
			mFinishing = true;

			// Slides the list up by its own height over 400 ms, and fill-after holds it there
			// until finish runs.
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
					0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, -1f);
			animation.setFillBefore(true);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			animation.setDuration(400);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					trendingTagsList.setVisibility(View.INVISIBLE);
					mAnimating = false;
					// finish() waits for the animation. Presses that arrive meanwhile are dropped
					// by the mFinishing check.
					finish();
				}
			});
			trendingTagsList.startAnimation(animation);
		}
	}
}
