/*
 * Drives the news feed list screen: sync results arrive through a SyncManager listener, are posted
 * to a Handler and are dispatched by status to a list update or to failure handling. A successful
 * feed waits until the list has a width, sizes each item on the UI thread, preallocates images in
 * a background task, and then replaces the adapter's feed and restores the scroll position. The
 * header pull requests newer posts and the footer pull requests older ones, and failures show a
 * banner that hides itself after a time set in resources. initNewsFeedView creates the list,
 * widgets and adapter, so it must run before any result is handled.
 */
package com.tellerix.android.newsfeed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.TextView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberFooterController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.facebook.provider.INQFacebookContract.NewsfeedSyncTrigger;
import com.tellerix.android.newsfeed.model.AdapterItem;
import com.tellerix.android.newsfeed.model.FacebookNewsFeedConverter;
import com.tellerix.android.newsfeed.model.MultipleIdsItem;
import com.tellerix.android.newsfeed.sync.SyncManager;
import com.tellerix.android.newsfeed.templates.TemplatesConverter;
import com.tellerix.fbnewsfeed.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Application's news feed screen.
 * 
 * <p>The screen contains list of news, which user can refresh
 * by pulling down the list (newer posts) or pulling up at its end (older posts).</p>
 */
public class NewsFeedScreen {

    public static final String TAG = NewsFeedScreen.class.getSimpleName();
    public static final boolean DEBUG = false;
    
    /**
     * What codes for mHandler. The image listener's private handler has its own code 1, which
     * cannot clash with MSG_SHOW_BANNER because the codes go to separate Handler instances.
     */
    private static final int MSG_HANDLE_NEWSFEED_RESULT = 0;
    private static final int MSG_SHOW_BANNER = 1;
    private static final int MSG_HIDE_BANNER = 2;
    
    
    /**
     * Read once from an integer resource in seconds and scaled by 1000, so a value of 4 gives 4000
     * ms before the banner hides.
     */
    private final long mBannerShowTimeMS;
    
    private Context mContext;
    private Handler mHandler;
    private ScreenSwitcher mScreenSwitcher;
    private AuthenticatorFacade mAuthenticator;
    private NFAnalytics mAnalytics;

    private TextView mMessageBanner;
    private RubberListView mNewsFeedList;
    private IRubberWidgetController mHeaderWidget;
    private IRubberWidgetController mFooterWidget;

    private NewsFeedListAdapter mNewsFeedAdapter;
    private ListImagesPool mImagePool;

    /**
     * Set on every resume and cleared after each feed is applied, so the first feed applied after
     * a resume jumps to the top when new items arrive.
     */
    private boolean shouldScrollListToTop = false;

    private SyncManager mSyncManager;
    private FacebookNewsFeedConverter mConverter;

	/**
	 * Fanned out by the single list listener that addScrollListener installs on the first add.
	 */
	private List<AbsListView.OnScrollListener> mScrollListeners = new LinkedList<AbsListView.OnScrollListener>();
	/**
	 * Last reported scroll state, read by the image refresh handler to put off adapter refreshes
	 * during a fling.
	 */
	private int mScrollState = RubberListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Constructor
     * 
     * @param context activity context
     * @param authenticator used to remove the account on authentication failure
     * @param screenSwitcher used to switch to the login screen
     * @param analytics tracks refresh actions
     */
    public NewsFeedScreen(Context context,
            AuthenticatorFacade authenticator, ScreenSwitcher screenSwitcher, NFAnalytics analytics) {
        mAnalytics = analytics;
        mBannerShowTimeMS = getBannerShowtimeMilliseconds(context);
        mContext = context;
        mScreenSwitcher = screenSwitcher;
        mAuthenticator = authenticator;
        
        String authority = mContext.getString(R.string.image_downloader_authority);
        
        // The download listener merges image completions into a single adapter refresh rather than
        // refreshing once per image.
        mImagePool = new ListImagesPool(context,
                                              new Downloader(authority),
                                              new AsyncImageDownloader.ImageDownloadListener() {
                                                  private static final int MSG_UPDATE_LIST = 1;

                                                  // Refreshes the list after image downloads; postponed while the list is flinging
                                                  private Handler mHandler = new Handler() {

                                                      @Override
                                                      public void handleMessage(Message msg) {
                                                          // While flinging, the refresh is pushed back in 50
                                                          // ms steps, and the earlier message is removed first
                                                          // so at most one stays queued.
                                                          if (mScrollState == RubberListView.OnScrollListener.SCROLL_STATE_FLING) {
                                                              removeMessages(MSG_UPDATE_LIST);
                                                              sendEmptyMessageDelayed(MSG_UPDATE_LIST, 50);
                                                          } else {
                                                              mNewsFeedAdapter.notifyDataSetChanged();
                                                          }
                                                      }
                                                      
                                                  };
                                                  
                                                  @Override
                                                  public void downloadComplete(
                                                          String url,
                                                          AtomicReference<Drawable> drawable,
                                                          boolean isSuccess) {
                                                      // Only a successful download with a drawable
                                                      // triggers a refresh; removing before sending merges
                                                      // completions that arrive before the handler runs
                                                      // into one notifyDataSetChanged.
                                                      if (isSuccess && drawable.get() != null) {
                                                          mHandler.removeMessages(MSG_UPDATE_LIST);
                                                          mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 0);
                                                      }
                                                  }
                                              });
        
        mConverter = new TemplatesConverter(context, analytics);
        
        // Runs on the looper of the thread that builds this screen, and every result and banner
        // change is funnelled through it.
        mHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                
                switch(msg.what) {
                case MSG_HANDLE_NEWSFEED_RESULT:
                    NewsFeedScreen.this.handleNewsfeedResult((SyncManager.NewsFeedResult) msg.obj);
                    break;
                case MSG_SHOW_BANNER:
                    NewsFeedScreen.this.showConnectionFailure();
                    break;
                case MSG_HIDE_BANNER:
                    NewsFeedScreen.this.hideConnectionFailure();
                    break;
                }
                
            }
            
        };

        mSyncManager = new SyncManager(context, mConverter);
        mSyncManager.setAutoSyncManagerListener(createSyncManagerListener());
    }

    public void initNewsFeedView(View rootView, Window window, LayoutInflater inflater) {
        
        /**
         * === News Feed view ===
         */
        mNewsFeedList = (RubberListView) rootView.findViewById(R.id.news_feed_list);
        
        // The header starts in REFRESHING so the first load shows feedback until a result calls
        // onRefreshComplete; this state also affects isFeedListOnTopNow.
        mHeaderWidget = new RubberHeaderController(mNewsFeedList);
        mHeaderWidget.setOnRefreshListener(createOnRefreshListener());
        mHeaderWidget.setWidgetState(IRubberWidgetController.WidgetState.REFRESHING);
        
        mFooterWidget = new RubberFooterController(mNewsFeedList);
        mFooterWidget.setOnRefreshListener(createOnUpdateListener());

        // mNewsFeedList must already be assigned, because the factory registers the adapter as the
        // list's recycler listener.
        mNewsFeedAdapter = createNewsFeedModel();
        mNewsFeedList.setAdapter(mNewsFeedAdapter);
        
        mMessageBanner = (TextView) rootView.findViewById(R.id.message_banner);
        
        // Track the scroll state so that list updates can be postponed while flinging.
        addScrollListener(
        new RubberListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Stored for the image refresh handler, which compares it with SCROLL_STATE_FLING.
				mScrollState = scrollState;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
        });
    }
    

    /**
     * Responsible for initialization when the activity containing the newsfeed resumes.
     */
    public void onResume() {
        mSyncManager.onResume();
        mImagePool.onResume();
        // Makes the next applied feed with fresh items scroll to the top rather than keep the
        // reader's place.
        shouldScrollListToTop = true;
    }
    
    public void onPause() {
        mSyncManager.onPause();
        mImagePool.onPause();
    }

    /**
     * Called to perform cleanup. 
     */
    public void onDestroy() {
        mImagePool.onDestroy();
        mSyncManager.onDestroy();
    }
    
    /**
     * News feed data model factory method.
     * 
     * Creates News feed data-model.
     * 
     * @return Creates News feed data-model.
     */
    private NewsFeedListAdapter createNewsFeedModel() {
        // The adapter's view type count comes from the converter's template count, so the two must
        // match the templates it produces.
        NewsFeedListAdapter adapter = 
                new NewsFeedListAdapter(mConverter.getTemplateTypesCount(), mImagePool);

        mNewsFeedList.setRecyclerListener(adapter);

        return adapter;
    }

    /**
     * Creates refresh listener for News feed.
     * 
     * @return refresh listener.
     */
    private IRubberWidgetController.OnRubberListRefreshListener createOnRefreshListener() {
        
        return new IRubberWidgetController.OnRubberListRefreshListener() {
            @Override
            public void onRefresh() {
                mAnalytics.trackRefreshNewPostsAction();

                requestNewPostsFetch();
                // Any banner is dismissed as soon as the user asks for a refresh.
                hideMessageBanner();
            }
        };
    }
    
    private IRubberWidgetController.OnRubberListRefreshListener createOnUpdateListener() {
    	
    	return new IRubberWidgetController.OnRubberListRefreshListener() {
            @Override
            public void onRefresh() {
            	mAnalytics.trackRefreshOldPostsAction();

                requestOldPostsFetch();
                hideMessageBanner();
            }
        };
    }

    /**
     * Creates listener which will handle callbacks from SyncManager.
     * 
     * @return SyncManagerListener listener
     */
    private SyncManager.SyncManagerListener createSyncManagerListener() {
        return new SyncManager.SyncManagerListener() {
            @Override
            public void onNewsFeedResult(SyncManager.NewsFeedResult result) {
                
                // Whatever thread the sync manager calls back on, the result is handled on
                // mHandler's thread, where views may be touched.
                Message message = mHandler.obtainMessage();
                message.what = MSG_HANDLE_NEWSFEED_RESULT;
                message.obj = result;
                mHandler.sendMessage(message);
                
            }
        };
    }

    public void requestDatabaseSync() {
        mSyncManager.requestDatabaseSync(true);
    }

	void requestNewPostsFetch() {
        mSyncManager.requestNewPostsFetch();
	}
    
    void requestOldPostsFetch() {
    	mSyncManager.requestOlderPostsFetch();
    }

    /**
     * Timeouts from automatic syncs stay silent; any other trigger also shows the connection
     * failure banner.
     */
    private void onTimeOut(NewsfeedSyncTrigger trigger) {
        onRefreshCompleted(trigger);
        if (trigger != NewsfeedSyncTrigger.AUTO) {
            showConnectionFailure();
        }
    }

    void addScrollListener(AbsListView.OnScrollListener listener) {
    	
    	mScrollListeners.add(listener);
    	
    	// The dispatching listener is installed only on the first add; later listeners just join
    	// the list it iterates. Requires mNewsFeedList to be set.
    	if (mScrollListeners.size() == 1) {
    		mNewsFeedList.setOnScrollListener(new RubberListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					for(RubberListView.OnScrollListener l : mScrollListeners) {
						l.onScrollStateChanged(view, scrollState);
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					for(RubberListView.OnScrollListener l : mScrollListeners) {
						l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					}
				}
			});
    	}
    	
    }

    public void clearNewsFeed() {
        // An already empty adapter is left alone, so no needless reset happens.
        if(!mNewsFeedAdapter.isEmpty()) {
            mNewsFeedAdapter.setFeed(Collections.<AdapterItem>emptyList());
        }
    }
    
    /**
     * Handles result of news feed synchronization
     * 
     * @param result news feed sync result
     */
    private void handleNewsfeedResult(SyncManager.NewsFeedResult result) {
        // status: 1 success, 2 authentication failure, 3 I/O failure, 4 time-out
        switch (result.status) {
            // Status codes follow the comment above; any other value is ignored and leaves the
            // refresh widgets as they are.
            case 1:
                setListItems(result.feed, result.trigger, 1);
                break;
            case 2:
                onRefreshCompleted(result.trigger);
                handleNewsfeedResultAuthenticationFailure(result.trigger);
                break;
            case 3:
                onRefreshCompleted(result.trigger);
                handleNewsfeedResultIOFailure(result.trigger);
                break;
            case 4:
                onRefreshCompleted(result.trigger);
                onTimeOut(result.trigger);
                break;
        }
    }
    
    public void setListItems(final List<AdapterItem> feed,
            final NewsfeedSyncTrigger trigger,
            final int attempt) {

        // These are taken from the adapter before the new feed replaces it, since the position
        // restore compares old with new.
        final boolean wasOnTop = isFeedListOnTopNow();
        final int freshFeedItemsCount = getFreshFeedItemsCount(feed);
        final String oldFeedTopItemId = getFeedTopItemId();
        
        // A width of zero or less means the list is not laid out yet, so items cannot be sized.
        // The call retries every 50 ms, and from attempt 1 that gives up to 79 retries (about 3950
        // ms). At attempt 80 the header's refresh ends and this feed is not applied.
        if (mNewsFeedList.getWidth() <= 0) {
            if(attempt >= 80) {
                mHeaderWidget.onRefreshComplete();
            } else {
                mNewsFeedList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setListItems(feed, trigger, attempt + 1);
                    }
                }, 50);
            }
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background step, giving every item the current
                // list width.
                for (AdapterItem item : feed) {
                    item.prepareSize(mNewsFeedList.getWidth());
                }
            }
            
            @Override
            protected Void doInBackground(Void... params) {
                // Off the UI thread, each item preallocates its images through the shared pool.
                for (AdapterItem item : feed) {
                    item.preallocate(mImagePool);
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {

                // Back on the UI thread: the feed is swapped, refresh feedback ends, and only then
                // is the position restored, because it reads the new top item.
                mNewsFeedAdapter.setFeed(feed);
                onRefreshCompleted(trigger);
                restoreAppropriateListPosition(freshFeedItemsCount, oldFeedTopItemId, wasOnTop);
                shouldScrollListToTop = false;
            }
        }.execute();
    }

    /**
     * Selecting getHeaderViewsCount() shows the first feed item just below the header views. If
     * the reader was at the top, they stay there. Otherwise, when fresh items arrived or the top
     * item changed, the visible position moves down by the fresh count, or jumps to the top right
     * after a resume.
     */
    private void restoreAppropriateListPosition(int freshFeedItemsCount, String oldFeedTopItemId, boolean wasOnTop) {
        String newFeedTopItemId = getFeedTopItemId();
        
        if (wasOnTop) {
            mNewsFeedList.setSelection(mNewsFeedList.getHeaderViewsCount());
        } else if (freshFeedItemsCount > 0 || wasFeedTopItemChanged(oldFeedTopItemId, newFeedTopItemId)) {
            if (shouldScrollListToTop) {
                mNewsFeedList.setSelection(mNewsFeedList.getHeaderViewsCount());
            } else {
                // Example: first visible position 5 and 3 fresh items give 8, so the same rows
                // stay in view under the newly inserted ones.
                int restorePosition = mNewsFeedList.getFirstVisiblePosition() + freshFeedItemsCount;
                // A shifted position at or past the item count is not applied, and the list stays
                // where it is.
                if (restorePosition < mNewsFeedList.getCount()) {
                    // Keeping the first child's top offset holds the rows at the same pixel
                    // position, not just the same index.
                    mNewsFeedList.setSelectionFromTop(
                            restorePosition, mNewsFeedList.getChildAt(0).getTop());
                }
            }
        }
    }

    private boolean isFeedListOnTopNow() {
        int firstVisiblePos = mNewsFeedList.getFirstVisiblePosition();
        // Position 0 always counts as the top. Position 1 also counts unless the header is in
        // REFRESHING.
        return (firstVisiblePos == 0)
               || 
               (mHeaderWidget.getWidgetState() != IRubberWidgetController.WidgetState.REFRESHING && firstVisiblePos <= 1);
    }
    
    /**
     * Returns the ID of the first item currently in the adapter.
     * @return top item ID or null if there is none
     */
    private String getFeedTopItemId() {
        String topItemId = null;
            if (mNewsFeedAdapter.getCount() > 0) {
                AdapterItem topItem = mNewsFeedAdapter.getItem(0);
                if (topItem != null) {
                    topItemId = topItem.getId();
                }
        }
        
        return topItemId;
    }
    
    /**
     * With an empty or null old ID, the top changed only if the new ID is non-empty, so null to
     * "a" is true and null to null is false. Otherwise it is a string comparison, so "a" to null
     * is true.
     */
    private boolean wasFeedTopItemChanged(String oldFeedTopItemId, String newFeedTopItemId) {
        boolean wasFeedTopItemChanged;
        if (TextUtils.isEmpty(oldFeedTopItemId)) {
            wasFeedTopItemChanged = TextUtils.isEmpty(newFeedTopItemId) ? false : true;
        } else {
            wasFeedTopItemChanged = !oldFeedTopItemId.equals(newFeedTopItemId);
        }
        return wasFeedTopItemChanged;
    }

    /**
     * Counts the refreshed items that come before the first item holding the old feed's highest
     * surviving ID. Example: old [A,B,C] and new [X,Y,A,B] give 2. An empty adapter, or no
     * surviving ID, counts the whole refreshed feed as fresh.
     */
    private int getFreshFeedItemsCount(List<AdapterItem> refreshedFeed) {
        int newItemsCnt;
        if (mNewsFeedAdapter.getCount() <= 0) {
            newItemsCnt = refreshedFeed.size();
        } else {
            String oldFeedTopItemId = 
                    findTopItemIdWhichStillExistsInRefreshedFeed(refreshedFeed);
            if (!TextUtils.isEmpty(oldFeedTopItemId)) {
                newItemsCnt = 0;
                for (AdapterItem item : refreshedFeed) {
                    // A grouped item matches if any of its IDs equals the surviving ID, not only
                    // its own getId().
                    if ((item instanceof MultipleIdsItem 
                            && ((MultipleIdsItem)item).containsId(oldFeedTopItemId))
                            || oldFeedTopItemId.equals(item.getId())) {
                        return newItemsCnt;
                    }
                    newItemsCnt++;
                }
            } else {
                newItemsCnt = refreshedFeed.size();
            }
        }
        return newItemsCnt;
    }

    private String findTopItemIdWhichStillExistsInRefreshedFeed(List<AdapterItem> refreshedFeed) {
        List<String> oldFeedItemsIdsList = getFeedItemsIdsList(mNewsFeedAdapter.getFeed());
        List<String> refreshedFeedItemsIdsList = getFeedItemsIdsList(refreshedFeed);
        // retainAll keeps the old list's order, so index 0 is the highest old ID still present
        // after the refresh.
        oldFeedItemsIdsList.retainAll(refreshedFeedItemsIdsList);
        return oldFeedItemsIdsList.size() > 0 ? oldFeedItemsIdsList.get(0) : null;
    }

    private List<String> getFeedItemsIdsList(List<AdapterItem> feed) {
        List<String> itemsIdsList = new ArrayList<String>();
        
        for (AdapterItem item : feed) {
            if (item instanceof MultipleIdsItem) {
                // Grouped items add every ID they hold, so a post merged into a group can still be
                // matched.
                itemsIdsList.addAll(((MultipleIdsItem)item).getAllIds());
            } else {
                itemsIdsList.add(item.getId());
            }
        }
        
        return itemsIdsList;
    }

    
    /**
     * Switches off the refresh list feedback.
     */
    private void onRefreshCompleted(NewsfeedSyncTrigger trigger) {
        // Only the widget that began the refresh is stopped: the header for MANUAL and INITIAL,
        // the footer for older posts. AUTO touches neither, and invalidateViews redraws the rows.
        switch(trigger) {
        case MANUAL:
        case INITIAL:
            mHeaderWidget.onRefreshComplete();
            mNewsFeedList.invalidateViews();
            break;
        case MANUAL_OLDER_POSTS:
        	mFooterWidget.onRefreshComplete();
        	mNewsFeedList.invalidateViews();
        	break;
        }
    }
    
    /**
     * Performs work related to refreshing of news feed screen in case of 
     * I/O failure. 
     */
    private void handleNewsfeedResultIOFailure(NewsfeedSyncTrigger trigger) {
        if (trigger != NewsfeedSyncTrigger.AUTO) {
            showConnectionFailure();
        }
    }
    

    /**
     * Performs work related to refreshing of news feed screen in case of 
     * Authentication failure. 
     */
    private void handleNewsfeedResultAuthenticationFailure(NewsfeedSyncTrigger trigger) {
        Log.w(TAG, "Authentication failure, removing account , trigger: " + trigger);
        // The account is removed whatever the trigger, and each listed trigger then goes to the
        // login screen.
        mAuthenticator.removeAccount(mContext);
        
        switch(trigger) {
        case MANUAL:
        case MANUAL_OLDER_POSTS:
        case AUTO:
        case INITIAL:
            Log.w(TAG, "Switching to login screen "+ trigger);
            mScreenSwitcher.switchToLoginScreen();
            break;
        }
    }

    private void showMessageBanner(int textResId) {
        mMessageBanner.setText(textResId);
        mMessageBanner.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.transition_in);
        mMessageBanner.startAnimation(animation);
        // The timed hide is scheduled only once the show animation ends; removing the earlier
        // message first keeps a single pending hide, so repeated failures restart the timer.
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                // Remove any potential messages to ensure only one message exists
                mHandler.removeMessages(MSG_HIDE_BANNER);
                // Send hide message
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_BANNER, mBannerShowTimeMS);
            }
        });
    }
    
    private void hideMessageBanner() {
        // Remove any potential 'hide' message to allow immediate banner removal
        mHandler.removeMessages(MSG_HIDE_BANNER);
        
        // The fade-out runs only for a visible banner, so repeated hides do nothing more.
        if (mMessageBanner.getVisibility() == View.VISIBLE) {
            
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.transition_out);
            
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {                    
                    mMessageBanner.setVisibility(View.GONE);
                    // Once the banner is gone the list may be scrolled back past the header, if it
                    // was at the top.
                    hideHeaderWidgetIfOnTop();
                }
            });
            
            mMessageBanner.startAnimation(animation);
        }
        
    }

    
    private void showConnectionFailure() {
        showMessageBanner(R.string.connection_failure);
        // While the banner shows, the header offers tap to refresh; hideConnectionFailure puts it
        // back to pull to refresh when MSG_HIDE_BANNER fires.
        mHeaderWidget.setWidgetState(IRubberWidgetController.WidgetState.TAP_TO_REFRESH);
    }
    
    private void hideConnectionFailure() {
        hideMessageBanner();
        
        mHeaderWidget.setWidgetState(IRubberWidgetController.WidgetState.PULL_TO_REFRESH);
    }
    
    private void hideHeaderWidgetIfOnTop() {
        // - hide header widget if news feed list is on the top
        if (isFeedListOnTopNow()) {
            // Posted so the selection runs after the layout change from the banner going away,
            // scrolling the header widget out of view.
            mNewsFeedList.post(new Runnable() {
                @Override
                public void run() {
                    mNewsFeedList.setSelection(mNewsFeedList.getHeaderViewsCount());
                }
            });//force scroll to top position
        }
    }
    
    private static long getBannerShowtimeMilliseconds(Context context){
        int timeSeconds = context.getResources().getInteger(R.integer.nf_banner_show_time_seconds);
        // The long literal makes the product a long, e.g. 5 seconds becomes 5000 ms.
        return timeSeconds * 1000L;
    }
}
