/*
 * Hosts a Twitter feed that flips between blank, login and feeds views inside a ViewFlipper.
 * onCreate builds the screens, the image pool, the account notifier, the shared DB and a
 * REFRESH_TWEET receiver, and onCreateView then attaches those screens to the inflated layout.
 * resumeUI runs account revalidation on TwitterContext.executor and then shows the feeds or login
 * screen on the main thread. It starts from onViewCreated, onDisplay, account refresh messages and
 * activity results. mCurrentScreen is the shared state that decides how revalidation runs and
 * whether a screen switch does anything. onDestroy cancels the pending task and releases what
 * onCreate registered or opened.
 */
package com.tellerix.android.inqtwitterfeedlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.commons.view.util.Pinteresquable;
import com.tellerix.android.commons.view.util.PinterestListener;
import com.tellerix.android.twitter.data.INQTwitterDB;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;
import com.tellerix.android.twitterfeed.models.TemplateLogic;
import com.tellerix.android.twitterfeed.screens.ExpandedTweetActivity;
import com.tellerix.android.twitterfeed.screens.FeedsScreen;
import com.tellerix.android.twitterfeed.screens.LoginScreen;
import com.tellerix.feedcommon.tooltip.FirstUseTooltipManager;
import com.tellerix.feedcommon.tooltip.FirstUseUtil;

import java.util.concurrent.atomic.AtomicReference;

import twitter4j.User;

public class TwitterFeedFragment extends Fragment implements ScreenSwitcher, Pinteresquable {

	private static final String PREFS_KEY_FIRST_TIME_SHOWN = "first_time_shown";
	private static final String TWITTER_FEED_PREFS_NAME = "com.tellerix.launcher.twitter_feed";
	private static final String TAG = TwitterFeedFragment.class.getSimpleName();

	/**
	 * Each constant holds the id of one child of the flipper; displayScreen looks that child up by
	 * id to get its index.
	 */
	enum Screen {
		BLANK(R.id.tw_blank_screen), LOGIN(R.id.tw_login_screen), FEEDS(R.id.tw_feeds_screen);
		private int viewId;

		Screen(int viewId) {
			this.viewId = viewId;
		}

		public int getViewId() {
			return viewId;
		}
	}

	/**
	 * Reset to BLANK in onCreateView, so a freshly built view always revalidates as not yet
	 * authenticated.
	 */
	private Screen mCurrentScreen = Screen.BLANK;

	private TwitterAuthentication mTwitterAccount;
	private LoginScreen mLoginScreen;
	private FeedsScreen mFeedsScreen;
	private ListImagesPool mImagesPool;
	private Context mContext;
	private ViewFlipper mFlipper;
	private BroadcastReceiver mReceiver;
	private FirstUseTooltipManager mFirstUseTooltipManager;
	private PinterestListener mPinterestListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// create tooltip manager as soon as the activity is attached
		mFirstUseTooltipManager = FirstUseUtil.getManager(activity,
				TWITTER_FEED_PREFS_NAME, PREFS_KEY_FIRST_TIME_SHOWN,
				R.string.feed_first_use);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		TemplateLogic.initialize(getActivity());

		// The application context outlives the activity and is used for the DB and the receiver;
		// onDestroy must unregister through this same context.
		mContext = getActivity().getApplicationContext();

		Downloader imageDownloader = new Downloader(getString(R.string.image_downloader_authority));

		// Every finished download, successful or not, redraws the feed list so rows can pick up
		// the new drawable.
		mImagesPool = new ListImagesPool(mContext, imageDownloader, new AsyncImageDownloader.ImageDownloadListener() {

			@Override
			public void downloadComplete(String id, AtomicReference<Drawable> drw, boolean success) {
				mFeedsScreen.getAdapter().notifyDataSetChanged();
			}

		});

		mLoginScreen = new LoginScreen(getActivity(), this);
		mFeedsScreen = new FeedsScreen(getActivity(), this, mImagesPool);
		// A listener given through setPinterestListener before onCreate is kept and attached here,
		// once the feeds screen exists.
		if (mPinterestListener != null) {
			mFeedsScreen.addScrollListener(mPinterestListener);
		}

		mTwitterAccount = new TwitterAuthentication(mContext);

		// The DB is installed globally in TwitterContext and opened here; onDestroy closes it.
		TwitterContext.setDB(new INQTwitterDB(mContext));
		TwitterContext.getDB().open();

		// Built during onCreate on the main thread, so account messages are handled there: clean
		// data empties the feed and shows login, refresh data revalidates from the blank screen,
		// and other values are ignored.
		Handler accountNotificationListener = new Handler() {
			// Create Handler to call View updates on the main UI thread.
			public void handleMessage(Message message) {
				String notify = message.getData().getString("TwitterAuthMessage");

				if (notify.equalsIgnoreCase("TwitterFeedCleanData")) {
					mFeedsScreen.clearData();
					switchToLoginScreen();
				} else if (notify.equalsIgnoreCase("TwitterFeedRefreshData")) {
					resumeUI(false);
				}
			}
		};

		mTwitterAccount.registerNotifier(accountNotificationListener);

		// 4 MB of internal cache for images
		HTTPHelper.installCache(mContext, "twimgs", 4096L * 1024);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("REFRESH_TWEET");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts that arrive before the feeds screen has an adapter are dropped, as
				// are those without a TweetFull extra.
				if (mFeedsScreen == null || mFeedsScreen.getAdapter() == null)
					return;

				TweetFull item = (TweetFull) intent.getSerializableExtra("TweetFull");
				if (item != null) {
					mFeedsScreen.getAdapter().refreshData(item);
				}
			}
		};
		// On API 33 and later the receiver is registered as not exported, and before that with the
		// manifest's signature permission, so only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, iFilter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	Boolean stopped = true;

	@Override
	public void onStop() {
		Log.d(TAG, "OnStop");
		// Writes out the HTTP cache installed in onCreate before the fragment stops.
		HTTPHelper.flushCache();
		super.onStop();
		stopped = true;
	}

	@Override
	public void onPause() {
		Log.d(TAG, "OnPause");
		// Only the image pool is resumed in onResume; the feeds screen is resumed by
		// switchToFeedsScreen when it becomes visible.
		mImagesPool.onPause();

		if (mFeedsScreen != null) {
			mFeedsScreen.pauseView();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "OnResume");
		mImagesPool.onResume();
		super.onResume();
	}

	/**
	 * Holds the latest revalidation task, so that at most one runs at a time and onDestroy can
	 * cancel it.
	 */
	private AsyncTask<Void, Void, TwitterContextValidator.AuthResult> mResumeUI;

	/**
	 * With false, the blank screen is shown, revalidate gets true, a user change wipes cached data
	 * and the feed syncs on success; with true, none of that happens. Example: onViewCreated after
	 * a new view has mCurrentScreen BLANK, so it passes false.
	 */
	private void resumeUI(final boolean bAlreadyAuthenticated) {
		// A task that is still PENDING or RUNNING blocks a new one; the call is only logged.
		if (mResumeUI == null || mResumeUI.getStatus() == AsyncTask.Status.FINISHED) {
			mResumeUI = new AsyncTask<Void, Void, TwitterContextValidator.AuthResult>() {

				private User mPrevUser;

				@Override
				protected void onPreExecute() {
					if (!bAlreadyAuthenticated) {
						displayScreen(Screen.BLANK);
					}
					// before revalidation of the screen
					mPrevUser = TwitterContext.getCurrentUser();
				}

				@Override
				protected TwitterContextValidator.AuthResult doInBackground(Void... params) {
					return TwitterContextValidator.revalidate(mContext, !bAlreadyAuthenticated);
				}

				@Override
				protected void onPostExecute(TwitterContextValidator.AuthResult authResult) {
					super.onPostExecute(authResult);
					// A null result counts the same as a failed authentication and leads to the
					// login screen.
					if (authResult != null && authResult.isAuthenticated) {
						if (!bAlreadyAuthenticated) {
							User newUser = authResult.currentUser;
							// Compares the user captured in onPreExecute with the one returned by
							// revalidation: another user's cached tweets and friends are dropped.
							if (mPrevUser != null && newUser != null && mPrevUser.getId() != newUser.getId()) {
								// clean up the old adapter and returning notifyDataSetChanged()
								mFeedsScreen.getAdapter().clear();
								// The adapter is emptied before the tables and redrawn afterwards,
								// so the list shows nothing from the previous user.
								TwitterContext.getDB().clearAllTables();
								mFeedsScreen.getAdapter().notifyDataSetChanged();
							}
						}
						// switchToFeedsScreen ignores the call when FEEDS is already shown, so the
						// sync flag only matters when coming from BLANK or LOGIN.
						switchToFeedsScreen(!bAlreadyAuthenticated);
					} else {
						// No authentication means you have no choice.
						switchToLoginScreen();
					}
				}
			};
			mResumeUI.executeOnExecutor(TwitterContext.executor);
		} else {
			Log.d(TAG, "Already executing this task");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The new flipper has not been switched by this code yet, so tracking restarts at BLANK.
		mCurrentScreen = Screen.BLANK;
		final View rootView = inflater.inflate(R.layout.tw_main_fragment, container, false);
		// Needs the screens created in onCreate, which runs before onCreateView.
		mLoginScreen.initView(rootView, inflater);
		mFeedsScreen.initView(rootView, inflater);
		mFlipper = (ViewFlipper) rootView.findViewById(R.id.tw_view_flipper);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFeedsScreen.addScrollListener(mPinterestListener);
		resumeUI(mCurrentScreen == Screen.FEEDS);
	}

	/**
	 * Needs mFlipper from onCreateView; the child found by id is turned into its position, because
	 * setDisplayedChild takes an index.
	 */
	private void displayScreen(Screen screen) {
		Log.d(TAG, "switch from " + mCurrentScreen + " to " + screen);
		mCurrentScreen = screen;

		View viewToDisplay = mFlipper.findViewById(screen.getViewId());

		mFlipper.setDisplayedChild(mFlipper.indexOfChild(viewToDisplay));
	}

	@Override
	public void switchToLoginScreen() {
		Log.d(TAG, "switching to login screen");
		// Hiding and flipping happen only on a real change, but the Pinterest state is reset on
		// every call.
		if (mCurrentScreen != Screen.LOGIN) {
			if ((mCurrentScreen == Screen.FEEDS) && (mFeedsScreen != null)) {
				mFeedsScreen.hideView();
			}

			displayScreen(Screen.LOGIN);
		}
		if (mPinterestListener != null) {
			mPinterestListener.resetSate();
		}
	}

	@Override
	public void switchToFeedsScreen(boolean syncWithRemoteServer) {
		Log.d(TAG, "switching to news feed screen");
		// Shows, resumes, optionally syncs and may show the first-use tooltip only on the
		// transition into FEEDS, never when the feeds are already shown.
		if (mCurrentScreen != Screen.FEEDS) {
			displayScreen(Screen.FEEDS);
			mFeedsScreen.resumeView();

			if (syncWithRemoteServer) {
				mFeedsScreen.refresh();
			}

			// Uses the tooltip manager created in onAttach.
			if (mFirstUseTooltipManager.shouldShow()) {
				FirstUseUtil.showForTitleBar(getActivity(), mFirstUseTooltipManager);
			}
		}
	}

	public Screen getCurrentScreen() {
		return mCurrentScreen;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mResumeUI != null) {
			// AsyncTask runs onCancelled instead of onPostExecute after cancel, so a cancelled
			// task never switches screens on a destroyed fragment.
			if (mResumeUI.getStatus() != AsyncTask.Status.FINISHED) {
				Log.d(TAG, "Cancelling not finished task");
				mResumeUI.cancel(true);
			} else {
				Log.d(TAG, "task has already gone");
			}
		}

		// Undoes onCreate's registrations; the DB close is guarded because TwitterContext holds it
		// globally.
		mTwitterAccount.unRegisterNotifier();
		mFeedsScreen.hideView();

		if (TwitterContext.getDB() != null) {
			TwitterContext.getDB().close();
		}

		mContext.unregisterReceiver(mReceiver);
		super.onDestroy();
		mImagesPool.onDestroy();
		mImagesPool = null;
	}

	@Override
	public void switchToExpandedScreen(TweetFull theTweetItem) {
		ExpandedTweetActivity.showExpandedView(getActivity(), theTweetItem);
	}

	@Override
	public void switchToReplyScreen(TweetFull currentTweet) {

	}

	@Override
	public void switchToQuoteScreen(TweetFull currentTweet) {

	}

	@Override
	public void setPinterestListener(PinterestListener listener) {
		// Kept for onCreate and onViewCreated, and also attached at once when the feeds screen
		// already exists.
		mPinterestListener = listener;
		if (mFeedsScreen != null) {
			mFeedsScreen.addScrollListener(listener);
		}
	}

	@Override
	public int getPinterestOverhang() {
		return 0;
	}

	@Override
	public void onDisplay() {
		// When feeds are already shown, this revalidates as authenticated, keeping the list and
		// skipping the sync.
		resumeUI(mCurrentScreen == Screen.FEEDS);
	}

	public void requestSync() {
		mFeedsScreen.refresh();
	}

	public boolean isSyncInProgress() {
		return mFeedsScreen.isSyncInProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, String.format("onActivityResult, requestCode = %d, resultCode = %d", requestCode, resultCode));

		// Results that arrive while another screen is shown cause no revalidation.
		if (mCurrentScreen == Screen.LOGIN) {
			// Revalidate the account after returning to the login screen
			resumeUI(false);
		}
	}

}
