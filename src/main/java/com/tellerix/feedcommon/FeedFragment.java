/*
 * Base list fragment for a feed that shows either the feed list or a login view, depending on
 * whether an account is logged in. onCreate validates the subclass settings and builds the
 * analytics and header controller. It also builds a FeedAdapterWrapper around the subclass
 * adapter, which shares one images pool fragment found or added under the "images_pool" tag.
 * onViewCreated wires the login click, the list adapter, the recycler listener and the scroll
 * listener, and scroll state is forwarded to the wrapper. Account checks run on resume, on display
 * and on account updates while the fragment is resumed. Subclasses supply the adapter, settings,
 * login layout and load-finished registration.
 */
package com.tellerix.feedcommon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.commons.view.util.Pinteresquable;
import com.tellerix.android.commons.view.util.PinterestListener;
import com.tellerix.android.feedcommon.R;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.feedcommon.utils.ListHeaderController;

public abstract class FeedFragment extends ListFragment implements Pinteresquable, OnAccountsUpdateListener, AbsListView.OnScrollListener {
	
	/**
	 * Child indices of the ViewSwitcher; checkAccount returns one of these when it switches, or -1
	 * when it does not.
	 */
	private static final int FEED_VIEW_INDEX = 0;
	private static final int LOGIN_VIEW_INDEX = 1;
	
	ImagesPoolFragment mImagesPool;
	ViewSwitcher mSwitcher;
	FeedAdapterWrapper mFeedAdapter;
	AccountManager mAccountManager;
	
	private PinterestListener mPinterestListener;
	private FeedSettings mFeedSettings;
	private FeedAnalytics mAnalytics;

	ListHeaderController mListHeaderController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFeedSettings = createFeedSettings();
		// Throws IllegalStateException when the subclass left a required setting unset, so bad
		// settings fail here rather than later.
		mFeedSettings.validate();
		
		mAnalytics = new FeedAnalytics(mFeedSettings);
		mListHeaderController = new ListHeaderController(getActivity(), mFeedSettings);
		
		// Reuses a pool already in the FragmentManager, so fragments sharing that manager share
		// one pool instead of adding a second one.
		mImagesPool = (ImagesPoolFragment) getFragmentManager().findFragmentByTag("images_pool");
		if (mImagesPool == null) {
			mImagesPool = new ImagesPoolFragment();
			getFragmentManager().beginTransaction().add(mImagesPool, "images_pool").commitAllowingStateLoss();
		}
		mFeedAdapter = new FeedAdapterWrapper(createAdapter(mImagesPool), mImagesPool);
		// Completed downloads now reach the wrapper and schedule a list refresh; onDestroy removes
		// this listener.
		mImagesPool.addImageDownloadListener(mFeedAdapter);
		mAccountManager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
	}
	
	protected abstract FeedAdapter createAdapter(ImagesPoolFragment mImagesPool);

	protected abstract FeedSettings createFeedSettings();

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImagesPool.removeImageDownloadListener(mFeedAdapter);
	}
	
	void initListView() {
		// The layout's list must be a RubberListView, otherwise this cast throws
		// ClassCastException.
		RubberListView list = (RubberListView) getListView();
		mListHeaderController.setListView(list);
		setListAdapter(mFeedAdapter);
		list.setRecyclerListener(mFeedAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(null);
		return inflater.inflate(R.layout.feed_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		ViewStub loginStub = (ViewStub) view.findViewById(R.id.login_stub);
		inflateLoginLayout(loginStub, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalytics.trackLogin();
				AccountHelper.login(getActivity(), mFeedSettings);
			}
		});
		
		// Needs the inflated view, because getListView fails before onCreateView has returned a
		// view containing the list.
		initListView();
		initScrollListener();
		
		registerOnLoadFinishedListener(new OnLoadFinishedListener() {
			@Override
			public void onLoadFinished() {
				mListHeaderController.notifyLoadFinished();
			}
		});
	}

	protected abstract void inflateLoginLayout(ViewStub loginStub, View.OnClickListener listener);

	void initScrollListener() {
		getListView().setOnScrollListener(this);
	}
	
	@Override
	public void setPinterestListener(PinterestListener pinterestListener) {
		mPinterestListener = pinterestListener;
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
		// Passing true makes AccountManager call onAccountsUpdated right away with the current
		// accounts, in addition to later changes.
		mAccountManager.addOnAccountsUpdatedListener(this, null, true);
		// Refreshes the list on every resume, so items changed while the fragment was paused are
		// redrawn.
		mFeedAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mListHeaderController.onPause();
		mAccountManager.removeOnAccountsUpdatedListener(this);
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// The toast shows only when this update actually switched to the login view, as happens
		// after a logout; an unchanged state returns -1.
		if (checkAccount() == LOGIN_VIEW_INDEX) {
			Toast.makeText(getActivity(), mFeedSettings.loggingOutToastRes, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Switches the ViewSwitcher to match the login state and returns the new index, or -1 if the
	 * views are not created, the fragment is detached or nothing changed. For example, a logout
	 * while the feed is shown switches to 1, resets the Pinterest listener and returns 1.
	 */
	int checkAccount() {
		int viewToDisplay;
		Activity activity = getActivity();
		if (mSwitcher != null && activity != null) {
			if (AccountHelper.isLogged(activity, mFeedSettings)) {
				viewToDisplay = FEED_VIEW_INDEX;
			} else {
				viewToDisplay = LOGIN_VIEW_INDEX;
			}
			if (viewToDisplay != mSwitcher.getDisplayedChild()) {
				mSwitcher.setDisplayedChild(viewToDisplay);
				if (viewToDisplay == LOGIN_VIEW_INDEX && mPinterestListener != null) {
					mPinterestListener.resetSate();
				}
				if (viewToDisplay == FEED_VIEW_INDEX) {
					onSwitchToFeed();
				}
			} else {
				viewToDisplay = -1;
			}
		} else {
			viewToDisplay = -1;
		}
		return viewToDisplay;
	}

	/**
	 * Empty hook that subclasses can override; called only when checkAccount switches from login
	 * to the feed.
	 */
	protected void onSwitchToFeed() {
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
		// Lets the wrapper stop prefetching and hold back refreshes while the list flings.
		mFeedAdapter.setScrollState(scrollState);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mPinterestListener != null) {
			mPinterestListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	protected abstract void registerOnLoadFinishedListener(OnLoadFinishedListener onLoadFinishedListener);
}
