/*
 * Shows the Instagram feed list or a login view, depending on whether an account is logged in. A
 * ViewSwitcher holds both views, and checkAccount flips it whenever the fragment resumes, is
 * displayed, or the AccountManager reports a change. FeedAdapter draws images from a shared
 * ImagesPoolFragment and is notified of downloads. FeedLoader fills the adapter and header
 * controller through the LoaderManager. Scroll events go to the adapter and to an optional
 * PinterestListener. Listeners registered in onResume and onCreate are removed in onPause and
 * onDestroy.
 */
package com.tellerix.android.instagram;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.commons.view.util.Pinteresquable;
import com.tellerix.android.commons.view.util.PinterestListener;
import com.tellerix.android.instagram.adapter.FeedAdapter;
import com.tellerix.android.instagram.loader.FeedLoader;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.android.instagram.util.InstagramListHeaderController;
import com.tellerix.android.instagram.view.LoginView;
import com.tellerix.feedcommon.tooltip.FirstUseTooltipManager;
import com.tellerix.feedcommon.tooltip.FirstUseUtil;

@EFragment(resName = "instagram_feed_fragment")
public class InstagramFeedFragment extends ListFragment implements Pinteresquable, OnAccountsUpdateListener,
        AbsListView.OnScrollListener {

    private static final String INSTAGRAM_FEED_PREFS_NAME = "com.tellerix.launcher.instagram_feed";
    private static final String PREFS_KEY_FIRST_TIME_SHOWN = "first_time_shown";

    /**
     * A single analytics instance is handed to both the adapter and the login view, so both report
     * through the same object.
     */
    private final InstagramAnalytics mAnalytics = new InstagramAnalytics();

    @ViewById
    ViewSwitcher switcher;

    @ViewById
    LoginView login;

    @Bean
    FeedAdapter mFeedAdapter;

    @Bean
    InstagramListHeaderController mListHeaderController;

    @SystemService
    AccountManager mAccountManager;

    ImagesPoolFragment mImagesPool;

    /**
     * Child positions inside the switcher; checkAccount compares these against getDisplayedChild.
     */
    private static final int FEED_VIEW_INDEX = 0;
    private static final int LOGIN_VIEW_INDEX = 1;

    private PinterestListener mPinterestListener;

    private FirstUseTooltipManager mFirstUseTooltipManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The tooltip manager is built here rather than in onCreate because it needs the activity,
        // and onPause and checkAccount assume it is already set.
        mFirstUseTooltipManager = FirstUseUtil.getManager(activity, INSTAGRAM_FEED_PREFS_NAME,
                PREFS_KEY_FIRST_TIME_SHOWN, R.string.feed_first_use);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pool is looked up by tag first, so an existing pool is reused instead of a second
        // one being added. commitAllowingStateLoss lets the add go through even after state has
        // been saved.
        mImagesPool = (ImagesPoolFragment) getFragmentManager().findFragmentByTag("images_pool");
        if (mImagesPool == null) {
            mImagesPool = new ImagesPoolFragment();
            getFragmentManager().beginTransaction().add(mImagesPool, "images_pool").commitAllowingStateLoss();
        }
        mFeedAdapter.setImagesPool(mImagesPool);
        // Registered here and removed in onDestroy; the pool may live longer than this fragment,
        // so the removal keeps it from calling a dead adapter.
        mImagesPool.addImageDownloadListener(mFeedAdapter);
        mFeedAdapter.setAnalytics(mAnalytics);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImagesPool.removeImageDownloadListener(mFeedAdapter);
    }

    @AfterViews
    void initListView() {
        RubberListView list = (RubberListView) getListView();
        mListHeaderController.setListView(list);
        // The adapter is attached only after the views exist; onCreateView clears it beforehand.
        setListAdapter(mFeedAdapter);
    }

    @AfterViews
    void initListLoader() {
        // Loader id 0 is the only loader this fragment uses. initLoader reuses an existing loader
        // with that id across configuration changes instead of restarting it.
        getLoaderManager().initLoader(0, null,
                new FeedLoader(getActivity(), mFeedAdapter, mListHeaderController));
    }

    @AfterViews
    void initLogin() {
        login.setAnalytics(mAnalytics);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setListAdapter(null);
        // Returning null lets the annotated layout be inflated instead.
        return null;
    }

    @AfterViews
    void initScrollListener() {
        getListView().setOnScrollListener(this);
    }

    @Override
    public void setPinterestListener(PinterestListener listener) {
        mPinterestListener = listener;
    }

    @Override
    public int getPinterestOverhang() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAccount();
        mListHeaderController.onResume();
        // The true flag makes the AccountManager call onAccountsUpdated right away on the main
        // thread. Because checkAccount has already run just above, that immediate call normally
        // finds no change and shows no toast.
        mAccountManager.addOnAccountsUpdatedListener(this, null, true);
        mFeedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mListHeaderController.onPause();
        mAccountManager.removeOnAccountsUpdatedListener(this);
        mFirstUseTooltipManager.hide();
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // The toast appears only when the view actually switches to login. If the switcher already
        // showed login, checkAccount returns -1 and nothing is shown.
        if (checkAccount() == LOGIN_VIEW_INDEX) {
            Toast.makeText(getActivity(), R.string.instagram_logging_out, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the index it switched to, or -1 when nothing changed or when the views or activity
     * are not yet available. For example, if an account is logged in while the login view (1) is
     * shown, it switches to 0, shows the first-use tooltip if due, and returns 0.
     */
    int checkAccount() {
        final Activity activity = getActivity();
        if (switcher == null || activity == null)
            return -1;
        final int whatToEnable = AccountHelper.isLogged(activity) ? FEED_VIEW_INDEX : LOGIN_VIEW_INDEX;
        if (whatToEnable != switcher.getDisplayedChild()) {
            switcher.setDisplayedChild(whatToEnable);
            if (whatToEnable == LOGIN_VIEW_INDEX && mPinterestListener != null) {
                // Leaving the feed resets the Pinterest-style listener state so it doesn't keep
                // the old list's scroll state.
                mPinterestListener.resetSate();
            }
            if (whatToEnable == FEED_VIEW_INDEX && mFirstUseTooltipManager.shouldShow()) {
                FirstUseUtil.showForTitleBar(getActivity(), mFirstUseTooltipManager);
            }
            return whatToEnable;
        }
        return -1;
    }

    @Override
    public void onDisplay() {
        checkAccount();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mPinterestListener != null) {
            mPinterestListener.onScrollStateChanged(view, scrollState);
        }
        // The adapter receives every scroll state change, even when no PinterestListener is set.
        mFeedAdapter.setScrollState(scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mPinterestListener != null) {
            mPinterestListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
