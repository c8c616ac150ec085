/*
 * Shows the home timeline in a pull-to-refresh list and keeps it in step with the network and a
 * local tweet database. A pull or refresh() starts a TimelineAsyncTask through
 * mOnTopRefreshListener, and a successful result goes to manualRefreshListener, which trims the
 * adapter to 40 items, rewrites the tweet table and, once per show, starts the friends sync
 * service. A periodic receiver polls for newer tweets and flags the header when some exist, while
 * a rich-refresh receiver runs the same timeline task and then scrolls to the tweet with the
 * largest first image. initView must run before resumeView, hideView or refresh, since it creates
 * the header, adapter and both receivers that those methods use.
 */
package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitFeedSyncFriendsService;
import com.tellerix.android.inqtwitterfeedlib.TwitterContract;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedAnalytics;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.android.twitterfeed.asynctasks.CheckNewTweetsAsyncTask;
import com.tellerix.android.twitterfeed.asynctasks.ITaskResultListener;
import com.tellerix.android.twitterfeed.asynctasks.TimelineAsyncTask;
import com.tellerix.android.twitterfeed.interfaces.AutoRefreshBroadcastReceiver;
import com.tellerix.android.twitterfeed.interfaces.OnPeriodicRefreshListener;
import com.tellerix.android.twitterfeed.interfaces.OnRichRefreshListener;
import com.tellerix.android.twitterfeed.interfaces.RichRefreshBroadcastReceiver;
import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;

public class FeedsScreen extends IScreen {

	protected static final String TAG = FeedsScreen.class.getSimpleName();

	private RubberListView mHomeTimeLineView;

	private TimelineAdapter mHometimelineAdapter;

	private ListImagesPool mImagesPool;

	private RichRefreshBroadcastReceiver mRichRefresh;
	private AutoRefreshBroadcastReceiver mAutoRefresh;

	private IRubberWidgetController mHeaderWidget;
	
	/**
	 * Latest timeline task started by a pull or a rich refresh; isSyncInProgress, clearData and
	 * deinit all read it.
	 */
	private TimelineAsyncTask mTopRefreshTask = null;
	private CheckNewTweetsAsyncTask mCheckNewTweetsAsyncTask = null;
	
	/**
	 * True after initView and hideView; the first successful top refresh clears it and starts the
	 * friends sync, so the sync runs once per show.
	 */
	private boolean mIsFirstRefresh;
	public interface ManualRefreshListener {
		// called when the manual refresh was complete
		public void onManualRefreshCompleted(boolean newElems,
				boolean isRichRefresh, int richRefreshData,
				boolean isTopRefresh);
	}

	private static final int TOP_COMPLETE = 1;
	

	/**
	 * Bound to the thread that constructs this screen; TOP_COMPLETE resets the header widget and
	 * announces the new sync state.
	 */
	private Handler mListViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == TOP_COMPLETE) {
				mHeaderWidget.onRefreshComplete();
				notifySyncStateChanged();
			}
		}
	};

	/**
	 * The 100 ms delay makes the header reset run as a later message, after the task callback that
	 * asked for it has returned.
	 */
	public void notifyRefreshTopCompleted() {
		mListViewHandler.sendEmptyMessageDelayed(TOP_COMPLETE, 100);
	}

	public FeedsScreen(Activity activity, ScreenSwitcher screenSwitcher,
			ListImagesPool imagesPool) {
		super(activity, screenSwitcher);
		mImagesPool = imagesPool;

	}
	
	
	/**
	 * Both NEW_DATA_AVAILABLE and TAP_TO_REFRESH show the same new-tweets label, so a tap on the
	 * indicator reads the same as the flag set by polling.
	 */
	private void initHeaderWidget(RubberListView listView, LayoutInflater inflater) {
		mHeaderWidget = new RubberHeaderController(mHomeTimeLineView);
		mHeaderWidget.setOnRefreshListener(mOnTopRefreshListener);

		mHeaderWidget
				.setNewDataAvailableImageResource(R.drawable.new_tweets_indicator);
		mHeaderWidget.setWidgetStateMessage(
				IRubberWidgetController.WidgetState.NEW_DATA_AVAILABLE,
				R.string.tw_you_have_new_tweets_label);
		mHeaderWidget.setWidgetStateMessage(
				IRubberWidgetController.WidgetState.TAP_TO_REFRESH,
				R.string.tw_you_have_new_tweets_label);
	}
	
	

	@Override
	public void initView(View rootView, LayoutInflater inflater) {
		
		// Reset so the first successful top refresh after this view is built starts the friends
		// sync.
		mIsFirstRefresh = true;
		
		mHomeTimeLineView = (RubberListView) rootView
				.findViewById(R.id.homeTimeLine);
		initHeaderWidget(mHomeTimeLineView, inflater);
		 initFooterButton(mHomeTimeLineView, inflater);

		mHomeTimeLineView.setMaxListSize(200);
		mHomeTimeLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TweetFull tweet;
				// List position 0 is the header row, so list position 1 maps to adapter item 0.
				if ((tweet = mHometimelineAdapter.getItem(position - 1)) != null) {// -1
																		// for
																		// the
																		// header
					TwitterFeedAnalytics.trackOpenDetails();
					getScreenSwitcher().switchToExpandedScreen(tweet);
				}

			}

		});

		// onRefreshPeriodic asks for tweets newer than adapter item 0, taken as the newest; with
		// an empty adapter it passes 0.
		OnPeriodicRefreshListener periodicRefreshListener = new OnPeriodicRefreshListener() {

			@Override
			public void onRefreshPeriodic() {
				Log.d(TAG, "onRefreshPeriodic");
				if (HTTPHelper.isNetworkAvailable(getAppContext())) {
					Log.d(TAG, "onRefreshPeriodic - checking items");
					long newestTweetId = 0;
					if (!mHometimelineAdapter.isEmpty()) {
						newestTweetId = mHometimelineAdapter.getItem(0).mTweetID;
					}
					mCheckNewTweetsAsyncTask = new CheckNewTweetsAsyncTask(getAppContext(), this,
							newestTweetId, null);
					mCheckNewTweetsAsyncTask.executeOnExecutor(TwitterContext.executor);
				}
			}

			@Override
			public void onPeriodicRefreshCompleted(int newItemsFound) {
				Log.d(TAG, "onPeriodicRefreshCompleted");
				// With an empty list the new tweets are fetched at once and polling restarts;
				// otherwise polling stops and the header shows the indicator until a pull, whose
				// onComplete restarts polling.
				if (newItemsFound > 0) {
					Log.d(TAG, "onPeriodicRefreshCompleted:"+newItemsFound );
					if ((mHometimelineAdapter != null)
							&& (mHometimelineAdapter.getCount() == 0)) {
						// trigger getting more items...
						if (mHeaderWidget != null) {
							mHeaderWidget.triggerRefresh();
						}
						if (mAutoRefresh != null) {
							mAutoRefresh.stop();
							mAutoRefresh.start();
						}
					} else {
						mAutoRefresh.stop();
						mHeaderWidget
								.setWidgetState(IRubberWidgetController.WidgetState.NEW_DATA_AVAILABLE);
					}
				}
			}

		};

		mAutoRefresh = new AutoRefreshBroadcastReceiver(getAppContext(), periodicRefreshListener,"checkNewTweets");

		OnRichRefreshListener richRefreshListener = new OnRichRefreshListener() {

			@Override
			public void OnRichRefresh(final int userData) {
				// Runs the same timeline task as a pull; only SUCCESS reports back, as both a rich
				// and a top refresh carrying userData, and the header is reset for every exit
				// code.
				mTopRefreshTask = new TimelineAsyncTask(	getAppContext(), true,
						new ITaskResultListener() {

							public void onComplete(ExitCodes exitCode, boolean newElems) {
								
								switch (exitCode) {
								case CANCELLED:
									break;
								case SUCCESS:
									manualRefreshListener.onManualRefreshCompleted(newElems, true,
											userData, true);
									break;
								default:
									Log.d(TAG, "onRichRefresh - " + exitCode.toString());
									break;
								}
								notifyRefreshTopCompleted();

							}
						}, mHometimelineAdapter);
								
				mTopRefreshTask.executeOnExecutor(TwitterContext.executor);
			}
		};

		mRichRefresh = new RichRefreshBroadcastReceiver(getAppContext(),
				richRefreshListener);

		mHometimelineAdapter = new TimelineAdapter(inflater, mImagesPool);
		mHomeTimeLineView.setAdapter(mHometimelineAdapter);

	}
	final IRubberWidgetController.OnRubberListRefreshListener mOnTopRefreshListener = new IRubberWidgetController.OnRubberListRefreshListener() {
		@Override
		public void onRefresh() {
			notifySyncStateChanged();
			if (mTopRefreshTask != null) {
				mTopRefreshTask.cancel(true);
				mTopRefreshTask = null;
			}
			mTopRefreshTask = new TimelineAsyncTask(getAppContext(), true,
					new ITaskResultListener() {
						public void onComplete(ExitCodes exitCode, boolean newElems) {
							Log.d(TAG, "onTopRefresh - " + exitCode.toString());
							if (mAutoRefresh != null) {
								mAutoRefresh.start();
							}

							switch (exitCode) {
							case SUCCESS:
								manualRefreshListener.onManualRefreshCompleted(
										newElems, false, 0, true);
								break;
							case CANCELLED:
								break;
							default:
								Toast.makeText(getAppContext(),
										getAppContext().getString(R.string.tw_toast_error_no_network),
										Toast.LENGTH_LONG).show();
								Log.d(TAG, "onTopRefresh - " + exitCode.toString());
								break;
							}
							
							notifyRefreshTopCompleted();
							notifySyncStateChanged();
						}
					}, mHometimelineAdapter);
			
			mTopRefreshTask.executeOnExecutor(TwitterContext.executor);
			Log.d(TAG, "onTopRefresh");
			mAutoRefresh.stop();
		}
	};
	/**
	 * Handles three independent cases: new items from a top refresh, the first top refresh of a
	 * show, and a rich refresh.
	 */
	final ManualRefreshListener manualRefreshListener = new ManualRefreshListener() {

		@Override
		public void onManualRefreshCompleted(boolean newElems,
				boolean isRichRefresh, int richRefreshData,
				boolean isTopRefresh) {
			Log.d(TAG, "onManualRefreshCompleted");
			// New items from a top refresh: the adapter is cut to 40 and the tweet table is
			// cleared and rewritten with those same 40, so the database mirrors what is shown,
			// then content observers are told.
			if (newElems && isTopRefresh) {
				Log.d(TAG, "Refreshing adapter to show only 40 tweets");
				if (mHometimelineAdapter != null) {
					mHometimelineAdapter
							.setSize(40);
					mHometimelineAdapter.notifyDataSetChanged();
				}
				// clear the tables then write to them
				if (TwitterContext.getDB() != null) {
					Log.d(TAG,"Clearing tables");
					TwitterContext.getDB().clearTweetTable();
					writeToDB();
					getAppContext().getContentResolver().notifyChange(
							TwitterContract.MEDIA_FEED_CONTENT_URI, null);
				}
			}

			if (isTopRefresh && mIsFirstRefresh) {
				mIsFirstRefresh = false;
				Log.d(TAG,"Starting friends sync service");
				Intent serviceIntent = new Intent(getAppContext(),
						TwitFeedSyncFriendsService.class);
				serviceIntent
						.setAction("msg_start_sync_twitter_friends");
				getAppContext().startService(serviceIntent);
			}

			// The receiver is resumed with the caller's data whether or not anything arrived.
			if (isRichRefresh) {
				if (mRichRefresh != null) {
					mRichRefresh.resume(richRefreshData, newElems);
				}
				if (newElems) {
					// Among the first 40 items, picks the tweet whose first extended info has the
					// largest height times width; a strict greater-than keeps the earlier item on
					// ties. Example: item 1 at 100x50 is 5000 and item 2 at 200x100 is 20000, so
					// bestPos is 2.
					int bestPos = -1;
					int bestSize = -1;
					Log.d(TAG, "rich refresh, new items");
					if (mHometimelineAdapter.isEmpty()) {
						Log.d(TAG, "Adapter is empty!");
					} else {
						if (mAutoRefresh != null) {
							mAutoRefresh.stop();
							mAutoRefresh.startLoop3();
						}
						for (int i = 0; i < Math.min(
								mHometimelineAdapter.getCount(), 40); i++) {
							TweetFull tweet = mHometimelineAdapter.getItem(i);
							Log.d(TAG, "getting item: " + i);

							if ((tweet != null) && (tweet.mExtendedInfo != null)
									&& (tweet.mExtendedInfo.size() > 0)
									&& (tweet.mExtendedInfo.get(0) != null)) {
								TweetExtendedInfo image_elem = tweet.mExtendedInfo
										.get(0);
								int image_elem_size = image_elem.mImageHeight
										* image_elem.mImageWidth;
								if (image_elem_size > bestSize) {
									bestSize = image_elem_size;
									bestPos = i;
									Log.d(TAG, "Found best entry at pos: " + i
											+ " image size: "
											+ image_elem_size);
								}
							}
						}
						// setSelection adds 1 for the header row, so bestPos 2 selects list row 3.
						// A best match at item 0 fails bestPos > 0 and leaves the list where it
						// is.
						if ((bestPos > 0) && (bestSize > 0)
								&& (mHomeTimeLineView != null)) {
							mHomeTimeLineView.setSelection(bestPos + 1);
						}
					}
				}
			}
		}

	};
	
	/**
	 * Footer opens the Twitter site in a browser; FLAG_ACTIVITY_NEW_TASK lets it start from the
	 * list's context.
	 */
	private void initFooterButton(final RubberListView list, LayoutInflater inflater) {
		final View footerView = inflater.inflate(R.layout.show_more_button, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://twitter.com"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				list.getContext().startActivity(intent);
			}
		});
		list.addFooterView(footerView);
	}

	/**
	 * Starts both receivers; they are created in initView, so before that this does nothing.
	 */
	private void init() {
		Log.d(TAG, "init");
		if (mRichRefresh != null) {
			mRichRefresh.init();
			mRichRefresh.start();
		}
		if (mAutoRefresh != null) {
			mAutoRefresh.init();
			mAutoRefresh.start();
		}

	}

	/**
	 * Stops both receivers and cancels both tasks; the task fields keep their references.
	 */
	private void deinit() {
		Log.d(TAG, "deinit");
		if (mAutoRefresh != null) {
			mAutoRefresh.stop();
			mAutoRefresh.deinit();
		}
		if(mCheckNewTweetsAsyncTask != null){
			mCheckNewTweetsAsyncTask.cancel(true);	
		}
		if (mRichRefresh != null) {
			mRichRefresh.stop();
			mRichRefresh.deinit();
		}
		if (mTopRefreshTask != null) {
			mTopRefreshTask.cancel(true);
		}
	}

	/**
	 * For each row's uid the full tweet is loaded and its extended rows attached: type 0 becomes
	 * ARTICLE and any other value MEDIA, and mLoaded is set since the data is already stored.
	 * Items are added in cursor order with one notifyDataSetChanged at the end; an SQLException
	 * stops the loop and keeps the items already added.
	 */
	private void populateUIFromDB() {
		Log.d(TAG, "populateUIFromDB");
		if (TwitterContext.getDB() != null) {
			try {
				Cursor tweetsCursor = TwitterContext.getDB().getAllTweets();
				if (tweetsCursor != null) {
					while (tweetsCursor.moveToNext()) {
						long id = tweetsCursor.getLong(tweetsCursor
								.getColumnIndex("uid"));
						TweetFull tweet = TwitterContext.getDB().getTweet(id);
						Cursor extendedCursor = TwitterContext.getDB()
								.getExtendedTweetCursor(id);
						if (extendedCursor != null) {
							Log.d(TAG, "extended tweet:" + tweet.mTweetText);
							while (extendedCursor.moveToNext()) {
								String url = extendedCursor
										.getString(extendedCursor
												.getColumnIndex("url"));
								TweetExtendedInfo.infoType type = (extendedCursor.getInt(extendedCursor
										.getColumnIndex("type")) == 0) ? TweetExtendedInfo.infoType.ARTICLE
										: TweetExtendedInfo.infoType.MEDIA;
								TweetExtendedInfo tei = new TweetExtendedInfo(
										type, url);
								tei.mTitle = extendedCursor
										.getString(extendedCursor
												.getColumnIndex("title"));
								tei.mText = extendedCursor
										.getString(extendedCursor
												.getColumnIndex("text"));
								tei.mImageUrl = extendedCursor
										.getString(extendedCursor
												.getColumnIndex("imageUrl"));
								tei.mImageWidth = extendedCursor
										.getInt(extendedCursor
												.getColumnIndex("imageWidth"));
								tei.mImageHeight = extendedCursor
										.getInt(extendedCursor
												.getColumnIndex("imageHeight"));
								tei.mLoaded = true;
								tweet.mExtendedInfo.add(tei);
							}
							extendedCursor.close();
						}
						mHometimelineAdapter.addItem(tweet);
					}
					mHometimelineAdapter.notifyDataSetChanged();
					tweetsCursor.close();
				}
			} catch (SQLException sql) {
				Log.e(TAG, "Error reading from DB: " + sql.toString());
			}
		}
	}

	public void pauseView() {
	}

	/**
	 * The database is read only when the adapter is empty, so returning to a filled screen keeps
	 * its items.
	 */
	public void resumeView() {
		Log.d(TAG, "resumeView");

		init();
		if ((mHometimelineAdapter == null) || mHometimelineAdapter.isEmpty()) {
			populateUIFromDB();
		}
	}

	/**
	 * Resetting the flag makes the next show's first successful top refresh start the friends sync
	 * again.
	 */
	public void hideView() {
		deinit();
		mIsFirstRefresh = true;
		Log.d(TAG, "hideView");
	}

	/**
	 * Goes through the header so a programmatic refresh follows the same onRefresh path as a pull.
	 */
	public void refresh() {
		mHeaderWidget.triggerRefresh();
	}

	/**
	 * Inserts the first 40 items in one transaction, the same 40 kept by setSize(40) in
	 * manualRefreshListener.
	 */
	private void writeToDB() {
		// write current set to db
		if (TwitterContext.getDB() != null) {
			// insert the first 40 timeline items to db
			TwitterContext.getDB().beginTransactionNonExclusive();
			for (int i = 0; i < Math.min(mHometimelineAdapter.getCount(), 40); i++) {
				TweetFull tweet = mHometimelineAdapter.getItem(i);
				if (tweet != null) {
					TwitterContext.getDB().insertTweet(tweet);
				}
			}
			Log.d(TAG, "Wrote #" + Math.min(mHometimelineAdapter.getCount(), 40) + " items to db");
			TwitterContext.getDB().endTransactionNonExclusive(true);
		}
	}

	/**
	 * Unlike the refresh path, which clears only the tweet table, this wipes all tables as well as
	 * the adapter.
	 */
	public void clearData() {
		if (mTopRefreshTask != null) {
			mTopRefreshTask.cancel(true);
			mTopRefreshTask = null;
		}
		mHometimelineAdapter.clear();
		TwitterContext.getDB().clearAllTables();
		mHometimelineAdapter.notifyDataSetChanged();

	}

	public void addScrollListener(AbsListView.OnScrollListener onScrollListener) {
		if (mHomeTimeLineView != null) {
			mHomeTimeLineView.setOnScrollListener(onScrollListener);
		}
	}

	public TimelineAdapter getAdapter() {
		return this.mHometimelineAdapter;
	}

	/**
	 * A task that has finished or was never started counts as not in progress.
	 */
	public boolean isSyncInProgress() {
		return mTopRefreshTask != null && mTopRefreshTask.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * Sent when a pull starts, when its task completes and when the header is reset.
	 */
	private void notifySyncStateChanged() {
		getAppContext().getContentResolver().notifyChange(TwitterContract.MEDIA_FEED_SYNC_STATE_URI, null);
	}
}
