/*
 * Serves as the base for launcher feed lists: subclasses supply the layout, loader callbacks,
 * adapter and two controllers, and this class wires them into the fragment lifecycle. onCreate
 * builds the controllers, image pool and a refresh handler. onActivityCreated starts the feed
 * loader. onViewCreated checks the layout, then binds the header, scroll listener, adapter and
 * login screen. Pause, resume and display go to both controllers, and finished image downloads
 * trigger a throttled list refresh.
 */
package com.tellerix.launcher.feed.commons;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ViewSwitcher;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.commons.view.util.Pinteresquable;
import com.tellerix.android.commons.view.util.PinterestListener;
import com.tellerix.soho.R;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseLauncherFeed extends ListFragment
		implements Pinteresquable, AbsListView.OnScrollListener,
		AsyncImageDownloader.ImageDownloadListener, ListHeaderController.OnRefreshTriggeredListener {

	protected static final int FEED_LOADER_ID = 0;
	private BetterImagePool mImagePool;
	private PinterestListener mPinterestListener;
	private Handler mUpdateListHandler;
	private LoginScreenController mLoginScreenController;
	private ListHeaderController mListHeaderController;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both controllers are created here, before onViewCreated, onResume and onPause use them,
		// so subclass factories run before any view exists.
		mLoginScreenController = createLoginScreenController();
		mUpdateListHandler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				// Any message refreshes the list; the adapter is null until onViewCreated sets it,
				// hence the check.
				BaseAdapter adapter = getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		};

        mImagePool = ImagePoolFragment.getImagePool(getFragmentManager(), this);
		mListHeaderController = createListHeaderController();
	}

	protected abstract LoginScreenController createLoginScreenController();
	protected abstract LoaderManager.LoaderCallbacks<?> createLoader();
	protected abstract BaseAdapter createListAdapter(BetterImagePool imagePool);
	protected abstract int getLayoutId();
	protected abstract ListHeaderController createListHeaderController();

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, rather than starting a new one.
		getLoaderManager().initLoader(FEED_LOADER_ID, null, createLoader());
	}

	@Override
	public void handleRefreshTriggered(){
		// A header-triggered refresh only resets the image pool's error states here.
		mImagePool.clearErrorStates();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Drops any adapter left from an earlier view; onViewCreated then binds a fresh one built
		// with the image pool.
		setListAdapter(null);
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
        mLoginScreenController.onPause();
        mListHeaderController.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

        mLoginScreenController.onResume();
        mListHeaderController.onResume();
        
        // refresh the list contents on resume
        BaseAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fails fast with IllegalStateException if the subclass layout lacks any of the three
		// required views or gives one the wrong type.
		if (view.findViewById(android.R.id.list) == null) {
			throw new IllegalStateException("your layout should contain ListView with android.R.id.list");
		}

		if (!(view.findViewById(R.id.switcher) instanceof ViewSwitcher)) {
			throw new IllegalStateException("your layout should contain ViewSwitcher with R.id.switcher");
		}

		if (!(view.findViewById(R.id.login_stub) instanceof ViewStub)) {
			throw new IllegalStateException("your layout should contain ViewStub with R.id.login_stub");
		}

		// The list must be a RubberListView, otherwise this cast throws ClassCastException.
		mListHeaderController.setListView((RubberListView)getListView());

		getListView().setOnScrollListener(this);

		BaseAdapter listAdapter = createListAdapter(mImagePool);
		setListAdapter(listAdapter);

    	// Runs last, after the adapter is set, and receives the root view that holds the login
    	// stub.
    	mLoginScreenController.initialize(view);
	}

    /* (non-Javadoc)
     * @see com.tellerix.android.commons.view.util.Pinteresquable#setPinterestListener(com.tellerix.android.commons.view.util.PinterestListener)
     */
    @Override
    public void setPinterestListener( final PinterestListener pinterestListener ) {
        mPinterestListener = pinterestListener;
    	// Must not be called before onCreate, because the login controller created there receives
    	// the listener too.
    	mLoginScreenController.setPinterestListener(pinterestListener);
    }

    /* (non-Javadoc)
     * @see com.tellerix.android.commons.view.util.Pinteresquable#getPinterestOverhang()
     */
    @Override
    public int getPinterestOverhang() {
    	return 0;
    }

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Scroll events that arrive before a Pinterest listener is set are dropped.
        if ( mPinterestListener != null ) {
            mPinterestListener.onScrollStateChanged(view, scrollState  );
        }
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if ( mPinterestListener != null ) {
            mPinterestListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount  );
        }
	}

	/* (non-Javadoc)
	 * @see com.tellerix.android.commons.downloader.AsyncImageDownloader.ImageDownloadListener#downloadComplete(java.lang.String, java.util.concurrent.atomic.AtomicReference, boolean)
	 */
	@Override
	public void downloadComplete(final String url, final AtomicReference<Drawable> reference, final boolean isSuccessfull) {
		// Throttles refreshes: the first completed download schedules one message a second later,
		// and completions inside that second find it pending and add nothing, so twenty images
		// finishing within one second cause a single notifyDataSetChanged; failed downloads count
		// too.
		if(!mUpdateListHandler.hasMessages(0)){
			mUpdateListHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	@Override
	public void onDisplay() {
		mLoginScreenController.onDisplay();
		mListHeaderController.onDisplay();
	}

	@Override
	public BaseAdapter getListAdapter() {
		// Narrows the type, so setting an adapter that is not a BaseAdapter makes this throw
		// ClassCastException.
		return (BaseAdapter)super.getListAdapter();
	}
}
