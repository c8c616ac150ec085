/*
 * Shows a scrolling timeline of tweets for one hashtag, which it reads from the launching intent,
 * and keeps that list current. A pull-down header loads newer tweets and a pull-up footer loads
 * older ones; each runs a TwitHashtagAsyncTask that fills the shared TimelineAdapter and then
 * clears its widget through a delayed handler message. A periodic receiver asks
 * CheckNewTweetsAsyncTask whether tweets newer than the first row exist. When they do, it either
 * reloads an empty list or marks the header as having new data. A local broadcast replaces single
 * changed tweets, and the lifecycle methods start, stop and release the receivers, tasks and image
 * pool in matching pairs.
 */
package com.tellerix.android.twitterfeed.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberFooterController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedAnalytics;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.android.twitterfeed.asynctasks.CheckNewTweetsAsyncTask;
import com.tellerix.android.twitterfeed.asynctasks.ITaskResultListener;
import com.tellerix.android.twitterfeed.asynctasks.TwitHashtagAsyncTask;
import com.tellerix.android.twitterfeed.interfaces.AutoRefreshBroadcastReceiver;
import com.tellerix.android.twitterfeed.interfaces.OnPeriodicRefreshListener;
import com.tellerix.android.twitterfeed.models.TemplateLogic;

import java.util.concurrent.atomic.AtomicReference;

public class TwitFeedHashtagActivity extends Activity {

	static final String TAG = TwitFeedHashtagActivity.class.getSimpleName();
	
    private RubberListView mHashtagTimeLineView;
    private TimelineAdapter mHashtagTimelineAdapter;
    
    private CheckNewTweetsAsyncTask mCheckNewTweetsAsyncTask;
    private AutoRefreshBroadcastReceiver mAutoRefresh;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    BroadcastReceiver mReceiver;

	private String mTwitHashtag;
	
	private static final String ACTION_LAUNCH_SHOUT_WITH_DATA = "com.tellerix.shout.LAUNCH_WITH_DATA";
	private Context mContext;
	
	private IRubberWidgetController mHeaderWidget;
	private IRubberWidgetController mFooterWidget;

	/**
	 * Message codes handled by mListViewHandler; each one selects which rubber widget is told its
	 * refresh finished.
	 */
	protected static final int TOP_COMPLETE = 0;
    protected static final int BOTTOM_COMPLETE = 1;

    /**
     * Image pool shared with the adapter; the activity forwards its pause, resume and destroy
     * calls to it.
     */
    private ListImagesPool mImagesPool;

    /**
     * Posts the message 100 ms later instead of calling the header directly, so the widget is
     * reset later through the handler's queue rather than inside the task callback.
     */
    public void notifyRefreshTopCompleted() {
        mListViewHandler.sendEmptyMessageDelayed(TOP_COMPLETE, 100);
    }

    public void notifyRefreshBottomCompleted() {
        mListViewHandler.sendEmptyMessageDelayed(BOTTOM_COMPLETE, 100);
    }
    
	/**
	 * Created with the activity instance, so it runs on the looper of the thread that builds the
	 * activity. Both checks are independent, and any other code is ignored.
	 */
	@SuppressLint("HandlerLeak")
    private Handler mListViewHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            
            if (msg.what == TOP_COMPLETE) {
                mHeaderWidget.onRefreshComplete();
            }
            
            if (msg.what == BOTTOM_COMPLETE) {
                mFooterWidget.onRefreshComplete();
            }
        }
    };
    
    TwitHashtagAsyncTask mTopRefreshTask;
    /**
     * Any running top task is cancelled and replaced, so at most one top load is tracked at a
     * time. The true flag given to the task separates it from the footer load, which passes false.
     * Periodic checks are paused while the load runs and resumed in the completion callback.
     */
    final IRubberWidgetController.OnRubberListRefreshListener mOnTopRefreshListener = new IRubberWidgetController.OnRubberListRefreshListener() {
        @Override
        public void onRefresh() {
    		if (mTopRefreshTask != null)
    		{
    			mTopRefreshTask.cancel(true);
    			mTopRefreshTask = null;
    		}
        	mTopRefreshTask = new TwitHashtagAsyncTask(getApplicationContext(), true, 
        			new ITaskResultListener() {
    			
						@Override
						public void onComplete(ITaskResultListener.ExitCodes exitCode, boolean newData) {
							Log.d(TAG, "onTopRefresh - " + exitCode.toString());
                            // Only the start call is guarded by this if; the switch below runs in
                            // every case.
                            if (mAutoRefresh != null)
                                mAutoRefresh.start();
                            	// CANCELLED and SUCCESS share the silent break, while every other
                            	// exit code shows the no-network toast.
                            	switch (exitCode){
                            		case CANCELLED:
                            		case SUCCESS:
    									break;
                           		default:
                                		Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.tw_toast_error_no_network), Toast.LENGTH_LONG).show();
                                		Log.d(TAG, "onTopRefresh - " + exitCode.toString());
                            		break;
                            	}
                            // Runs for every exit code, so the header spinner is cleared even
                            // after an error.
                            notifyRefreshTopCompleted();
						}
					}, 
					mHashtagTimelineAdapter, mTwitHashtag);
    		
    		// Runs on the shared TwitterContext executor rather than the default AsyncTask
    		// executor.
    		mTopRefreshTask.executeOnExecutor(TwitterContext.executor, new Void[]{});
    		Log.d(TAG, "onTopRefresh");
            if (mAutoRefresh != null)
                mAutoRefresh.stop();
        }
    };

    TwitHashtagAsyncTask mBottomRefreshTask;
    /**
     * Same cancel-then-replace pattern as the header, but this listener leaves the periodic
     * refresh running.
     */
    final IRubberWidgetController.OnRubberListRefreshListener mOnBottomRefreshListener = new IRubberWidgetController.OnRubberListRefreshListener() {
        @Override
        public void onRefresh() {
    		Log.e(TAG, "BOTTOM - onRefresh");
    		if (mBottomRefreshTask != null)
    		{
    			mBottomRefreshTask.cancel(true);
    			mBottomRefreshTask = null;
    		}
			mBottomRefreshTask = new TwitHashtagAsyncTask(getApplicationContext(), false, 
					new ITaskResultListener() {
						
						@Override
						public void onComplete(ITaskResultListener.ExitCodes exitCode, boolean newData) {
    						switch (exitCode){
                    		case CANCELLED:
                    		case SUCCESS:
								break;
                    		default:
                        		Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.tw_toast_error_no_network), Toast.LENGTH_LONG).show();
                        		Log.d(TAG, "onBottomRefresh - " + exitCode.toString());
                    		break;
                    	}
							// The footer is released whether the load succeeded, failed or was
							// cancelled.
							notifyRefreshBottomCompleted();
						}
					}, 
					mHashtagTimelineAdapter, mTwitHashtag);
			mBottomRefreshTask.executeOnExecutor(TwitterContext.executor, new Void[]{});
			Log.d(TAG, "onBottomRefresh");
        }
    };
    
    TwitHashtagAsyncTask mHahstagAsyncTask;

    /**
     * The parameters are not read; the controller is built on the mHashtagTimeLineView field, so
     * that field must be assigned first, as onCreate does. Both header states show the same
     * message string.
     */
    private void initHeaderWidget(final RubberListView listView, final LayoutInflater layoutInflater) {
        mHeaderWidget = new RubberHeaderController(mHashtagTimeLineView);

        mHeaderWidget.setOnRefreshListener(mOnTopRefreshListener);
        mHeaderWidget.setNewDataAvailableImageResource(R.drawable.new_tweets_indicator);
        mHeaderWidget.setWidgetStateMessage(IRubberWidgetController.WidgetState.NEW_DATA_AVAILABLE, R.string.tw_you_have_new_tweets_label);
        mHeaderWidget.setWidgetStateMessage(IRubberWidgetController.WidgetState.TAP_TO_REFRESH, R.string.tw_you_have_new_tweets_label);
    }
    
    /**
     * Uses the mHashtagTimeLineView field as well, so it has the same ordering requirement as
     * initHeaderWidget.
     */
    private void initFooterWidget(final RubberListView listView, final LayoutInflater layoutInflater) {
        mFooterWidget = new RubberFooterController(mHashtagTimeLineView);
        mFooterWidget.setOnRefreshListener(mOnBottomRefreshListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tw_hashtag_layout);
        
        Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        // Each finished download redraws the list whatever its success flag is. The adapter field
        // is read when the callback fires, so it may still be unset at this point in onCreate.
        mImagesPool = new ListImagesPool(this, downloader, new AsyncImageDownloader.ImageDownloadListener() {
            @Override
            public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean successfull) {
            	mHashtagTimelineAdapter.notifyDataSetChanged();
            }
        });
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        
        // If the extra is missing, the hashtag becomes an empty string, so the title is blank and
        // the initial load further down is skipped.
        mTwitHashtag = getIntent().getStringExtra("twitHashtagId");
        if(mTwitHashtag==null){
        	mTwitHashtag = "";
        	Log.e(TAG, "Could not retrieve twitHashTahId from intent");
        }
        Log.d(TAG, mTwitHashtag);
 
        TextView hashtagTitle = (TextView) findViewById(R.id.tw_hashtag_title);
        hashtagTitle.setText(mTwitHashtag);
		
		mHashtagTimelineAdapter = new TimelineAdapter(layoutInflater, mImagesPool);
		
        mHashtagTimeLineView = (RubberListView) findViewById(R.id.hashtagTimeLine);

		mContext = getApplicationContext();

        initHeaderWidget(mHashtagTimeLineView, layoutInflater);
        initFooterWidget(mHashtagTimeLineView, layoutInflater);

        mHashtagTimeLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The click position is shifted down by one before the lookup, so list position 1
                // maps to adapter item 0.
                TweetFull tweet = mHashtagTimelineAdapter.getItem(position-1);
                if (tweet != null) {
                	TemplateLogic.Template template = TemplateLogic.getTemplate(tweet);
                	// Rows whose template resolves to LOADING are not opened.
                	if(template != TemplateLogic.Template.LOADING){
	                    ExpandedTweetActivity.showExpandedView(TwitFeedHashtagActivity.this, tweet);
                	}
                }
            }
        });

        mHashtagTimeLineView.setAdapter(mHashtagTimelineAdapter);
        
		// The first load starts only for a non-empty hashtag, and it starts through the header
		// widget's triggerRefresh.
		if (mTwitHashtag != null && !mTwitHashtag.isEmpty())
		{
            Log.d(TAG, "getting data for user:" + mTwitHashtag);

    		mHahstagAsyncTask = new TwitHashtagAsyncTask(this, true, 
    				new ITaskResultListener() {
    			
						@Override
						public void onComplete(ITaskResultListener.ExitCodes exitCode, boolean newData) {
							Log.d(TAG, "onTopRefresh - " + exitCode.toString());
                            if (mAutoRefresh != null)
                                mAutoRefresh.start();
                            	switch (exitCode){
                            		case CANCELLED:
                            		case SUCCESS:
    									break;
                           		default:
                                		Toast.makeText(getApplicationContext(), getString(R.string.tw_toast_error_no_network), Toast.LENGTH_LONG).show();
                                		Log.d(TAG, "onTopRefresh - " + exitCode.toString());
                            		break;
                            	}
						}
					}, 
					mHashtagTimelineAdapter,
					mTwitHashtag);
    		
            mHeaderWidget.triggerRefresh();
            
            if (mAutoRefresh != null)
                mAutoRefresh.stop();
		}

        // Panel buttons
		ImageButton panelBack = (ImageButton) findViewById(R.id.tw_hashtag_panel_back);
		panelBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton panelCompose = (ImageButton) findViewById(R.id.tw_hashtag_panel_message);
		panelCompose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The compose screen is looked up by class name at runtime. If it is absent,
					// ClassNotFoundException is logged and nothing opens. FLAG_ACTIVITY_NEW_TASK
					// is needed because the start goes through the application context, not this
					// activity.
					Intent postIntent = new Intent(mContext, Class.forName("com.tellerix.android.shs.shout.activities.ShoutActivity"));
					postIntent.setAction(TwitFeedHashtagActivity.ACTION_LAUNCH_SHOUT_WITH_DATA);
					postIntent.addCategory("twitter");
					// The hashtag is passed as the starting text of the new post.
					postIntent.putExtra("statusText", mTwitHashtag);
					postIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					mContext.startActivity(postIntent);
				} catch (ClassNotFoundException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("REFRESH_TWEET");
		// Handles REFRESH_TWEET broadcasts carrying a serialized TweetFull under the "TweetFull"
		// key and hands it to the adapter to replace the matching row. A broadcast without that
		// extra is ignored.
		mReceiver = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
                if (mHashtagTimelineAdapter != null){
                    Log.d(TAG, "tweet content changed");
                	TweetFull changedItem = (TweetFull)intent.getSerializableExtra("TweetFull");
                	if(changedItem!=null)
                		mHashtagTimelineAdapter.refreshData(changedItem);
                }
			}
		};
		
		// On API 33 and above the receiver is registered as not exported. Older versions instead
		// require senders to hold a permission named after this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		
		// Checks for new tweets only while the network is up. The id of the first row is taken as
		// the newest one, or 0 when the list is empty. This listener is passed to the task, which
		// reports back through onPeriodicRefreshCompleted.
		OnPeriodicRefreshListener periodicRefreshListener = new OnPeriodicRefreshListener() {

			@Override
			public void onRefreshPeriodic() {
                Log.d(TAG, "onRefreshPeriodic");
                if (HTTPHelper.isNetworkAvailable(getApplicationContext()))
                {
                    Log.d(TAG, "onRefreshPeriodic - checking items");
                    long newestTweetId = 0;
                    if (!mHashtagTimelineAdapter.isEmpty())
                    {
                        newestTweetId = mHashtagTimelineAdapter.getItem(0).mTweetID;
                    }
                    
                    mCheckNewTweetsAsyncTask = 
                            new CheckNewTweetsAsyncTask(TwitFeedHashtagActivity.this, this, newestTweetId, mTwitHashtag);
                    mCheckNewTweetsAsyncTask.executeOnExecutor(TwitterContext.executor, new Void[]{});
                }
			}

			@Override
			public void onPeriodicRefreshCompleted(int newTweets) {
                Log.d(TAG, "onPeriodicRefreshCompleted");
                // A count of zero does nothing. With an empty list, a full header refresh starts
                // and the timer restarts. Otherwise, with for example 3 new tweets over 20 shown
                // rows, polling stops and the header shows NEW_DATA_AVAILABLE until the user pulls
                // to refresh.
                if (newTweets > 0)
                {
                    Log.d(TAG, "onPeriodicRefreshCompleted:" + newTweets);
                    if (mHashtagTimelineAdapter != null && mHashtagTimelineAdapter.getCount() == 0)
                    {
                        if (mHeaderWidget != null)
                        {
                            mHeaderWidget.triggerRefresh();
                        }
                        if (mAutoRefresh != null)
                        {
                            mAutoRefresh.stop();
                            mAutoRefresh.start();
                        }
                    }
                    else
                    {
                        mAutoRefresh.stop();
    					mHeaderWidget.setWidgetState(IRubberWidgetController.WidgetState.NEW_DATA_AVAILABLE);
                    }
                }
			}
			
		};
		// Assigned last in onCreate, after its listener exists; the null checks on mAutoRefresh
		// elsewhere cover calls made before this line.
		mAutoRefresh = new AutoRefreshBroadcastReceiver(this, periodicRefreshListener, mTwitHashtag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with TwitterFeedAnalytics.stop in onStop.
        TwitterFeedAnalytics.start(this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        TwitterFeedAnalytics.stop(this);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Stops and then deinits the periodic refresh; onResume reverses this by calling init
        // before start.
        if (mAutoRefresh != null) {
            mAutoRefresh.stop();
            mAutoRefresh.deinit();
        }
        mImagesPool.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // init must come before start, mirroring the stop then deinit order in onPause.
        if (mAutoRefresh != null) {
            mAutoRefresh.init();
            mAutoRefresh.start();
		}
        mImagesPool.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pending top and bottom loads are cancelled so that their callbacks do not touch this
        // activity's widgets after it is destroyed.
        if (mTopRefreshTask != null)
            mTopRefreshTask.cancel(true);
        if (mBottomRefreshTask != null)
            mBottomRefreshTask.cancel(true);
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(mReceiver);
        mImagesPool.onDestroy();
        // The pool is destroyed and then dropped, so any pool use after onDestroy would fail.
        mImagesPool = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results are only logged; nothing else is done with them.
        Log.e(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + ( data != null ? data.toString() : ""));
    }
}
