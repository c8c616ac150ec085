/*
 * Launcher feed page that shows the merged media feed in a list. It builds its adapter, login
 * screen and header on top of the base feed fragment and loads items with a MediaFeedLoader. On
 * each load it decides whether to swap the new data in at once or hold it behind a new-data
 * banner. A first-use tooltip is shown on display when its manager allows it and is hidden on
 * pause. The banner, the login screen and the header share one FeedCompositeUtil instance.
 */
package com.tellerix.launcher.feed.mediafeed;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.feedcommon.tooltip.FirstUseTooltipManager;
import com.tellerix.feedcommon.tooltip.FirstUseUtil;
import com.tellerix.launcher.feed.commons.BaseLauncherFeed;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.commons.IFeedUtil;
import com.tellerix.launcher.feed.commons.ListHeaderController;
import com.tellerix.launcher.feed.commons.LoginScreenController;
import com.tellerix.launcher.feed.commons.NewDataBannerController;
import com.tellerix.soho.R;

import java.util.List;

public class MediaFeedFragment extends BaseLauncherFeed {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Tooltip state is kept under the mediafeed preferences file with key first_time_shown; it
		// is set up in onAttach so it exists before onPause and onDisplay use it.
		mFirstUseTooltipManager = FirstUseUtil.getManager(activity, MEDIAFEED_PREFS_NAME, PREFS_KEY_FIRST_TIME_SHOWN, R.string.mediafeed_first_use_hint);
	}

	private static final String MEDIAFEED_PREFS_NAME = "com.tellerix.launcher.mediafeed";
	
	private static final String PREFS_KEY_FIRST_TIME_SHOWN = "first_time_shown";
	
	private final IFeedUtil mFeedUtil = new FeedCompositeUtil();
	
	private FirstUseTooltipManager mFirstUseTooltipManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so the controller is ready for the later lifecycle calls,
		// such as onViewCreated, that use it.
		mNewDataBannerController = new NewDataBannerController<AdapterItem>(getActivity(), mFeedUtil);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNewDataBannerController.initialize(view, new NewDataBannerController.ApplyPendingDataListener<AdapterItem>() {
			@Override
			public void applyPendingData(List<AdapterItem> pendingData) {
				getListAdapter().setData(pendingData);
				// Jumps to the first row after the list headers, so the newly applied items are
				// shown from the top.
				getListView().setSelection(getListView().getHeaderViewsCount());
			}
		});
	}



	private NewDataBannerController<AdapterItem> mNewDataBannerController;
	
	@Override
	public void onPause() {
		super.onPause();
        mNewDataBannerController.onPause();
        // Otherwise the tooltip would stay on screen while the page is paused.
        mFirstUseTooltipManager.hide();
	}

	@Override
	public void onResume() {
		super.onResume();
		mNewDataBannerController.onResume();
	}

	@Override
	public void onDisplay() {
		super.onDisplay();
		mNewDataBannerController.onDisplay();
		if (mFirstUseTooltipManager.shouldShow()) {
			FirstUseUtil.showForTitleBar(getActivity(), mFirstUseTooltipManager);
		}
	}

	@Override
	protected LoginScreenController createLoginScreenController() {
		return new LoginScreenController(mFeedUtil, R.layout.mediafeed_login_layout);
	}

	@Override
	protected ListHeaderController createListHeaderController() {
		return new ListHeaderController(getActivity(), mFeedUtil, this);
	}

	@Override
	protected MediaFeedAdapter createListAdapter(BetterImagePool imagePool) {
		return new MediaFeedAdapter(imagePool);
	}
	
	@Override
	public MediaFeedAdapter getListAdapter() {
		return (MediaFeedAdapter) super.getListAdapter();
	}

	@Override
	public RubberListView getListView() {
		return (RubberListView) super.getListView();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.mediafeed_fragment_layout;
	}

	@Override
	protected LoaderManager.LoaderCallbacks<?> createLoader() {
		return new  LoaderManager.LoaderCallbacks<List<AdapterItem>>() {
			@Override
			public Loader<List<AdapterItem>> onCreateLoader(int id, Bundle args) {
				return new MediaFeedLoader(getActivity());
			}

			@Override
			public void onLoaderReset(Loader<List<AdapterItem>> loader) {
				// The loader has discarded its data, so the adapter drops what it holds.
				getListAdapter().reset();
			}

			@Override
			public void onLoadFinished(Loader<List<AdapterItem>> loader, List<AdapterItem> data) {
				// With no current data the new list is shown at once; a load equal to the current
				// data is ignored.
				final List<AdapterItem> prev = getListAdapter().getData();
				if (prev == null || prev.size()==0) {
					getListAdapter().setData(data);
				}
				else if (!data.equals(prev)) {
					// is user close to top?
					if (ArraysUtil.equalsBeforePosition(data, prev, getListView().getLastVisiblePosition())) {
						// The lists agree up to the last visible position, so the visible rows
						// keep their content; e.g. with position 5 visible and the first change at
						// index 7, the swap happens at once.
						getListAdapter().setData(data);
					} else {
						// Otherwise the rows would change under the user, so the list is held and
						// the banner offers it; applyPendingData installs it later.
						mNewDataBannerController.notifyUserAboutPendingUpdate(data);
					}
				}
			}
		};
	}
}
