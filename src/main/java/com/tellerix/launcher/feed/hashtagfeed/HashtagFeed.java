/*
 * Fragment for the hashtag feed that shows one of three ViewFlipper children: a blank view, the
 * post list or a list of trending tags. Results from HashTagFeedLoader go into HashTagAdapter, and
 * switchToAppropriateFeedView then picks the child from sync state, load state, saved tags and
 * post count. Clicking a trend replaces the saved tags with that tag, starts a background sync and
 * flips to the post list. While the fragment is started it watches the tag list URI and scrolls to
 * the top when tags change.
 */
package com.tellerix.launcher.feed.hashtagfeed;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.ContentObserver;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ViewFlipper;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.feedcommon.hashtag.HashtagContract;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.tooltip.FirstUseTooltipManager;
import com.tellerix.feedcommon.tooltip.FirstUseUtil;
import com.tellerix.launcher.feed.commons.BaseLauncherFeed;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.commons.IFeedUtil;
import com.tellerix.launcher.feed.commons.ListHeaderController;
import com.tellerix.launcher.feed.commons.LoginScreenController;
import com.tellerix.launcher.feed.hashtagfeed.tag_edit.TagBox;
import com.tellerix.launcher.feed.hashtagfeed.trends.TrendsFetcher;
import com.tellerix.launcher.feed.hashtagfeed.trends.TrendsListSetupHelper;
import com.tellerix.soho.R;

import java.util.Collections;

@EFragment
public class HashtagFeed extends BaseLauncherFeed {

    private static final String HASHTAGFEED_PREFS_NAME = "com.tellerix.launcher.hashtagfeed";
    private static final String PREFS_KEY_FIRST_TIME_SHOWN = "hashtag_feed_is_shown";

    /**
     * These are child indices of the ViewFlipper, so the layout's child order must match these
     * values.
     */
    public static final int FEED_SWITCHER_VIEW_INDEX_BLANK = 0;
    public static final int FEED_SWITCHER_VIEW_INDEX_POSTS = 1;
    public static final int FEED_SWITCHER_VIEW_INDEX_TRENDS = 2;
    private final IFeedUtil mFeedUtil = new HashTagFeedCompositeUtil();

    /** Class responsible for loading and presenting trending hashtags. */
    private TrendsListSetupHelper mTrendsListSetupHelper;

    @ViewById(R.id.hashtag_feed_tagbox)
    TagBox mTagBox;
    @ViewById(R.id.hashtag_feed_switcher)
    ViewFlipper mFeedViewFlipper;

    private FirstUseTooltipManager mFirstUseTooltipManager;

    /**
     * Posted to the UI thread when tags change, so the list starts at the first post of the new
     * tag set.
     */
    private final Runnable mScrollListViewToTopAction = new Runnable() {
        @Override
        public void run() {
            setSelection(0);
        }
    };

    /**
     * With a null handler onChange runs off the main thread, so the scroll is handed to
     * runOnUiThread.
     */
    private final ContentObserver mTagsChangedObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getActivity().runOnUiThread(mScrollListViewToTopAction);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFirstUseTooltipManager = FirstUseUtil.getManager(
                activity, HASHTAGFEED_PREFS_NAME, PREFS_KEY_FIRST_TIME_SHOWN, R.string.hashtag_first_use_hint);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFirstUseTooltipManager.hide();
    }

    @AfterViews
    void onAfterViews() {
        // The trends list is set up first, since switchToAppropriateFeedView may set its header
        // view.
        setupTrendsList();
        switchToAppropriateFeedView();
    }

    private void setupTrendsList() {
        mTrendsListSetupHelper = new TrendsListSetupHelper(this);
        // Selecting a trend starts the tag update and sync in the background but flips to the post
        // list at once.
        mTrendsListSetupHelper.setOnTrendClickListener(new TrendsListSetupHelper.OnTrendClickListener() {
            @Override
            public void onTrendClicked(String tag) {
                updateTagsAndSyncFeed(tag);
                mFeedViewFlipper.setDisplayedChild(FEED_SWITCHER_VIEW_INDEX_POSTS);
            }
        });

        mTrendsListSetupHelper.setup(1, mFeedViewFlipper);
        mTrendsListSetupHelper.setHeaderView(R.layout.trends_list_header_default);
    }

    @Background
    protected void updateTagsAndSyncFeed(String tag) {
        // Runs off the UI thread: it replaces the saved tag list with just the clicked tag, then
        // starts a sync for each signed-in network.
        HashtagDAO.updateTags(getActivity(), new String[] {tag});
        new HashTagFeedCompositeUtil().executeSync(getActivity());
    }

    /** Updates UI according to a the current state. Note: Must be UiThread! */
    @UiThread
    protected void switchToAppropriateFeedView() {
        // Skips the update when the fragment has no activity or the flipper is not injected yet,
        // since this call is posted to the UI thread and may run later.
        if (getActivity() != null && mFeedViewFlipper != null) {
            int view2Display = getAppropriateFeedViewIndex();
            if (view2Display != FEED_SWITCHER_VIEW_INDEX_BLANK) {
                if (view2Display == FEED_SWITCHER_VIEW_INDEX_TRENDS) {
                    // With saved tags, an empty trends view means the search found nothing, so
                    // that header is used; without tags the default header is shown.
                    int headerViewLayoutId = !mTagBox.isEmpty()
                            ? R.layout.trends_list_header_empty_search_result
                            : R.layout.trends_list_header_default;
                    mTrendsListSetupHelper.setHeaderView(headerViewLayoutId);
                }
            }
            // Fades in only when leaving the blank view for content: blank to posts fades, while
            // posts to trends switches at once.
            if (mFeedViewFlipper.getDisplayedChild() == FEED_SWITCHER_VIEW_INDEX_BLANK
                    && view2Display != FEED_SWITCHER_VIEW_INDEX_BLANK) {
                mFeedViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                mFeedViewFlipper.setInAnimation(null);
            }
            mFeedViewFlipper.setDisplayedChild(view2Display);

            // Checked after the switch because the hint depends on trends being the displayed
            // child.
            if (shouldShowFirstUseHint())
                mFirstUseTooltipManager.show(mTagBox);
        }
    }

    /**
     * @return the view that is currently displayed in the view flipper (one of the constants FEED_SWITCHER_VIEW_INDEX_*
     */
    public int getDisplayedView() {
        return mFeedViewFlipper.getDisplayedChild();
    }

    /**
     * @return hashtag feed view index according to current feed state
     */
    private int getAppropriateFeedViewIndex() {

        // sync in progress keeps the post list
        if (mFeedUtil.isSyncInProgress(getActivity())) {
            // Sync takes precedence over loading, so while the sync service runs the post list
            // stays even if a load is pending.
            return FEED_SWITCHER_VIEW_INDEX_POSTS;
        }

        // load in progress
        Loader<HashTagFeedLoaderResult> loader = getLoaderManager().getLoader(0);
        // Expects loader 0 to be the HashTagFeedLoader built by createLoader; while it is loading,
        // the blank view is shown.
        if (((HashTagFeedLoader) loader).isLoadInProgress()) {
            return FEED_SWITCHER_VIEW_INDEX_BLANK;
        }

        // With no posts the trends list is chosen whether or not tags are saved, and any posts
        // give the post list. For example, saved tags with 0 posts give trends with the
        // empty-search header, and 5 posts give the post list.
        final int postsCount = getListAdapter().getCount();

        // has no tags or post list is empty
        if ((mTagBox == null || mTagBox.isEmpty()) || postsCount <= 0) {
            // trends list
            return postsCount == 0 ? FEED_SWITCHER_VIEW_INDEX_TRENDS : FEED_SWITCHER_VIEW_INDEX_POSTS;
        }

        // default is post list
        return FEED_SWITCHER_VIEW_INDEX_POSTS;
    }

    @Override
    protected LoginScreenController createLoginScreenController() {
        return new LoginScreenController(mFeedUtil, R.layout.hashtag_login_layout);
    }

    @Override
    protected ListHeaderController createListHeaderController() {
        return new ListHeaderController(getActivity(), mFeedUtil, this);
    }

    @Override
    protected LoaderManager.LoaderCallbacks<?> createLoader() {
        return new LoaderManager.LoaderCallbacks<HashTagFeedLoaderResult>() {

            @Override
            public Loader<HashTagFeedLoaderResult> onCreateLoader(int id, Bundle args) {
                return new HashTagFeedLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<HashTagFeedLoaderResult> loader, HashTagFeedLoaderResult data) {
                // The adapter gets the items and the padded tags together. The view is then
                // recomputed because the post count and the load state have changed.
                getListAdapter().setData(data.getItemList(), data.getTags());
                switchToAppropriateFeedView();
            }

            @Override
            public void onLoaderReset(Loader<HashTagFeedLoaderResult> loader) {
                getListAdapter().setData(Collections.<HashTagAdapterItem> emptyList(), new String[] {});
                switchToAppropriateFeedView();
            }

        };
    }

    @Override
    protected BaseAdapter createListAdapter(BetterImagePool imagePool) {
        return new HashTagAdapter(imagePool);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hashtagfeed_fragment_layout;
    }

    @Override
    public HashTagAdapter getListAdapter() {
        return (HashTagAdapter) super.getListAdapter();
    }

    // Hack to fix pinterest animation
    @Override
    public int getPinterestOverhang() {
        // Returns the on-screen vertical distance from the switcher's top to the list's top; a
        // switcher at y 100 and a list at y 160 give 60. It falls back to the base value when the
        // view or either child is missing.
        View v = getView();
        if (v != null) {
            View switcher = v.findViewById(R.id.switcher);
            View list = v.findViewById(android.R.id.list);
            if (list != null && switcher != null) {
                int location[] = new int[2];
                switcher.getLocationOnScreen(location);
                int switcherTop = location[1];
                list.getLocationOnScreen(location);
                return location[1] - switcherTop;
            }
        }

        return super.getPinterestOverhang();
    }

    // ///////////////////////////////////////////////////////////
    // Fragment overrides
    // ///////////////////////////////////////////////////////////

    @Override
    public void onDisplay() {
        super.onDisplay();
        // A trends fetch is requested each time the feed is shown, and TrendsFetcher decides
        // whether one is needed.
        TrendsFetcher.fetchTrendsIfNeeded(getActivity());
        if (shouldShowFirstUseHint())
            mFirstUseTooltipManager.show(mTagBox);
    }

    private boolean shouldShowFirstUseHint() {
        // The hint shows only when the manager still allows it, some account is signed in and the
        // trends list is on screen.
        return mFirstUseTooltipManager.shouldShow()
                && mFeedUtil.isLogged(getActivity())
                && mFeedViewFlipper.getDisplayedChild() == FEED_SWITCHER_VIEW_INDEX_TRENDS;
    }

    @Override
    public void onStart() {
        // Paired with onStop: tag changes are watched only between start and stop, and only on the
        // tag list URI itself, not on its descendants.
        super.onStart();
        // Register observer to check whether tags are changed during onStart->onStop window
        getActivity().getContentResolver().registerContentObserver(HashtagContract.TagsList.CONTENT_URI,
                false /* notifyForDescendents */, mTagsChangedObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getContentResolver().unregisterContentObserver(mTagsChangedObserver);
    }
}
