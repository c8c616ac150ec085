/*
 * Shows one Twitter user's profile header and that user's timeline in a pull-to-refresh list.
 * onCreate reads the screen name from the launching intent, starts getUserDetail to fill the
 * profile panel, and wires header and footer controllers whose listeners run TwitProfileAsyncTask
 * instances on TwitterContext.executor to fill mProfileTimelineAdapter. When a task finishes, a
 * delayed message to mListViewHandler tells the matching widget to end its refresh. The follow
 * toggle runs WebApiAsyncTask and then reloads the profile; a "REFRESH_TWEET" broadcast updates
 * one tweet in place. onDestroy cancels every task, unregisters the receiver and releases the
 * image pool, and onPause and onResume are passed on to the pool.
 */
package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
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
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.CustomTypeFaceTextView;
import com.tellerix.android.commons.view.ExternalImageView;
import com.tellerix.android.commons.view.list.IRubberWidgetController;
import com.tellerix.android.commons.view.list.RubberFooterController;
import com.tellerix.android.commons.view.list.RubberHeaderController;
import com.tellerix.android.commons.view.list.RubberListView;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedAnalytics;
import com.tellerix.android.inqtwitterfeedlib.TwitterLinkifyManager;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.android.twitterfeed.asynctasks.ITaskResultListener;
import com.tellerix.android.twitterfeed.asynctasks.TwitProfileAsyncTask;
import com.tellerix.android.twitterfeed.asynctasks.WebApiAsyncTask;
import com.tellerix.android.twitterfeed.interfaces.OnTwitter4jCommandListener;
import com.tellerix.android.twitterfeed.models.TemplateLogic;
import com.tellerix.feedcommon.utils.LinkifyUtil;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicReference;

import twitter4j.User;

public class TwitFeedProfileActivity extends Activity {

	static final String TAG = TwitFeedProfileActivity.class.getSimpleName();

	/**
	 * Member variables
	 */
	protected static final int TOP_COMPLETE = 0;

	/**
	 * Message codes handled by mListViewHandler: TOP_COMPLETE (0) ends the header refresh and
	 * BOTTOM_COMPLETE (1) ends the footer refresh.
	 */
	protected static final int BOTTOM_COMPLETE = 1;

	private TimelineAdapter mProfileTimelineAdapter;

	private RubberListView mProfileTimeLineView;

	private Context mContext;

	private ViewFlipper mProfileViewFlipper;

	private ListImagesPool mImagesPool;

	/* Twitter profile name */
	private String mTwitProfileName;

	/**
	 * Each refresh listener keeps at most one task of its own kind in these fields and cancels the
	 * old one before starting a new one.
	 */
	TwitProfileAsyncTask mTopRefreshTask;

	TwitProfileAsyncTask mBottomRefreshTask;

	TwitProfileAsyncTask mProfileAsyncTask;

	/**
	 * Id of the loaded profile, set in getUserDetail's onPostExecute and passed to the
	 * follow/unfollow command.
	 */
	private Long mProfileId;

	/**
	 * Single profile fetch; getUserDetail starts a new one only when this is null or FINISHED.
	 */
	private AsyncTask<Void, Void, UserResponse> mGetUserAsync;

	BroadcastReceiver mReceiver;

	private IRubberWidgetController mHeaderWidget;

	private IRubberWidgetController mFooterWidget;

	/* Helper Handler for Refresh Task */
	private Handler mListViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == TOP_COMPLETE) {
				mHeaderWidget.onRefreshComplete();
			}
			if (msg.what == BOTTOM_COMPLETE) {
				mFooterWidget.onRefreshComplete();
			}
		}
	};

	/**
	 * Notify refresh top completed
	 */
	public void notifyRefreshTopCompleted() {
		// The 100 ms delay posts the completion after the current callback returns instead of
		// resetting the header inside it.
		mListViewHandler.sendEmptyMessageDelayed(TOP_COMPLETE, 100);
	}

	/**
	 * Notify refresh bottom completed
	 */
	public void notifyRefreshBottomCompleted() {
		mListViewHandler.sendEmptyMessageDelayed(BOTTOM_COMPLETE, 100);
	}

	/**
	 * Header view
	 */
	private void initHeaderWidget(RubberListView listView, LayoutInflater inflater) {
		// The parameters are ignored and the field mProfileTimeLineView is used, so this must run
		// after that field is assigned in onCreate.
		mHeaderWidget = new RubberHeaderController(mProfileTimeLineView);

		mHeaderWidget.setOnRefreshListener(mOnTopRefreshListener);

		mHeaderWidget.setNewDataAvailableImageResource(R.drawable.new_tweets_indicator);
	}

	/**
	 * Footer view
	 */
	private void initFooterWidget(RubberListView listView, LayoutInflater inflater) {
		mFooterWidget = new RubberFooterController(mProfileTimeLineView);
		mFooterWidget.setOnRefreshListener(mOnBottomRefreshListener);
	}

	/**
	 * Top Refresh listener
	 */
	final IRubberWidgetController.OnRubberListRefreshListener mOnTopRefreshListener = new IRubberWidgetController.OnRubberListRefreshListener() {

		@Override
		public void onRefresh() {

			// Cancelling with interruption before replacing the reference keeps two top refreshes
			// from writing into the same adapter at once.
			if (mTopRefreshTask != null) {
				mTopRefreshTask.cancel(true);
				mTopRefreshTask = null;
			}
			// Second argument true marks a top refresh; the bottom listener passes false. The task
			// writes results into mProfileTimelineAdapter for the user in mTwitProfileName.
			mTopRefreshTask = new TwitProfileAsyncTask(getApplicationContext(), true, new ITaskResultListener() {

				@Override
				public void onComplete(ExitCodes exitCode, boolean newData) {
					Log.d(TAG, "onTopRefresh - " + exitCode.toString());
					switch (exitCode) {
					case CANCELLED:
						break;
					case SUCCESS:
						break;
					// Show no network notification for any other error.
					default:
						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(R.string.tw_toast_error_no_network), Toast.LENGTH_LONG)
								.show();
						Log.d(TAG, "onTopRefresh - " + exitCode.toString());
						break;
					}

					// Runs for every exit code, including CANCELLED, so the header spinner never
					// stays stuck.
					notifyRefreshTopCompleted();
				}
			}, mProfileTimelineAdapter, mTwitProfileName);

			mTopRefreshTask.executeOnExecutor(TwitterContext.executor);
			Log.d(TAG, "onTopRefresh");

		}
	};

	/**
	 * Bottom Refresh listener
	 */
	final IRubberWidgetController.OnRubberListRefreshListener mOnBottomRefreshListener = new IRubberWidgetController.OnRubberListRefreshListener() {

		@Override
		public void onRefresh() {
			Log.e(TAG, "BOTTOM - onRefresh");
			if (mBottomRefreshTask != null) {
				mBottomRefreshTask.cancel(true);
				mBottomRefreshTask = null;
			}
			mBottomRefreshTask = new TwitProfileAsyncTask(getApplicationContext(), false, new ITaskResultListener() {

				@Override
				public void onComplete(ExitCodes exitCode, boolean newData) {

					switch (exitCode) {
					case CANCELLED:
						break;
					case SUCCESS:
						break;
					// Show no network notification for any other error.
					default:
						Toast.makeText(getApplicationContext(),
								getApplicationContext().getString(R.string.tw_toast_error_no_network), Toast.LENGTH_LONG)
								.show();
						Log.d(TAG, "onBottomRefresh - " + exitCode.toString());
						break;
					}
					// Same as the top refresh: the footer is always released whatever the outcome.
					notifyRefreshBottomCompleted();
				}
			}, mProfileTimelineAdapter, mTwitProfileName);

			mBottomRefreshTask.executeOnExecutor(TwitterContext.executor);
			Log.d(TAG, "onBottomRefresh");

		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tw_profile_layout);

        // Any finished image download, successful or not, redraws the whole list so rows pick up
        // the new drawable.
        final Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        mImagesPool = new ListImagesPool(this, downloader, new AsyncImageDownloader.ImageDownloadListener() {

            @Override
            public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
                mProfileTimelineAdapter.notifyDataSetChanged();
            }
        });

		LayoutInflater inflater = LayoutInflater.from(this);

		// The extra named "twitProfileId" actually holds a screen name, such as "@abc". It is
		// shown as the title, and getUserDetail strips its first character.
		mTwitProfileName = getIntent().getStringExtra("twitProfileId");
		mProfileViewFlipper = (ViewFlipper) findViewById(R.id.tw_profile_loading_switcher);
		TextView profileTitle = (TextView) this.findViewById(R.id.tw_profile_title);
		profileTitle.setText(mTwitProfileName);

		// User profile
		getUserDetail(mTwitProfileName);

		// Get list view and set list adapter
		mProfileTimelineAdapter = new TimelineAdapter(inflater, mImagesPool);

		mProfileTimeLineView = (RubberListView) findViewById(R.id.profileTimeLine);

		mContext = getApplicationContext();

		// Must follow the findViewById above, because both init methods read mProfileTimeLineView
		// rather than their listView argument.
		initHeaderWidget(mProfileTimeLineView, inflater);
        initFooterWidget(mProfileTimeLineView, inflater);

		mProfileTimeLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is shifted down by one before indexing the adapter, so list
				// position 1 maps to adapter item 0, which allows for one row ahead of the
				// adapter's items. Placeholder tweets with the LOADING template do not open the
				// expanded view.
				TweetFull tweet = mProfileTimelineAdapter.getItem(position - 1);
				if (tweet != null && TemplateLogic.getTemplate(tweet) != TemplateLogic.Template.LOADING) {
					ExpandedTweetActivity.showExpandedView(TwitFeedProfileActivity.this, tweet);
				}
			}
		});

		mProfileTimeLineView.setAdapter(mProfileTimelineAdapter);

		// The timeline is loaded only when a non-empty name was passed; otherwise the list stays
		// empty.
		if (mTwitProfileName != null && !mTwitProfileName.isEmpty()) {
			Log.d(TAG, "getting data for user:" + mTwitProfileName);
			mProfileAsyncTask = new TwitProfileAsyncTask(this, true, new ITaskResultListener() {

				@Override
				public void onComplete(ExitCodes exitCode, boolean newData) {

					Log.d(TAG, "onTopRefresh - " + exitCode.toString());
					switch (exitCode) {
					case CANCELLED:
						break;
					case SUCCESS:
						break;
					// Show no network notification for any other error.
					default:
						Toast.makeText(getApplicationContext(),
								getString(R.string.tw_toast_error_no_network),
								Toast.LENGTH_LONG).show();
						Log.d(TAG, "onTopRefresh - " + exitCode.toString());
						break;
					}
				}
			}, mProfileTimelineAdapter, mTwitProfileName);

			// The first timeline load goes through the header widget, whose registered listener is
			// mOnTopRefreshListener, so it gets the same spinner and error handling as a manual
			// pull.
			mHeaderWidget.triggerRefresh();
		}

		ImageButton panelBack = (ImageButton) findViewById(R.id.tw_profile_panel_back);
		panelBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TwitFeedProfileActivity.this.finish();
			}
		});

		final ToggleButton panelFollow = (ToggleButton) findViewById(R.id.tw_follow_button);
		panelFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the command reports back, which blocks repeated
				// follow or unfollow requests.
				panelFollow.setEnabled(false);
				// By the time onClick runs the toggle has already flipped, so checked means the
				// user now wants to follow.
				String s = (panelFollow.isChecked()) ? WebApiAsyncTask.FOLLOW : WebApiAsyncTask.UNFOLLOW;
				WebApiAsyncTask perform = new WebApiAsyncTask(new OnTwitter4jCommandListener() {

					@Override
					public void onOnTwitter4jCommandPreExecute(String recepientScreenName) {
					}

					@Override
					public void onOnTwitter4jCommandDone(int followActionResult, boolean deleted, String recepientScreenName) {
						panelFollow.setEnabled(true);
						// Reloading the profile resets the toggle to the friendship state returned
						// by the server, and undoes the optimistic toggle if the command failed.
						getUserDetail(mTwitProfileName);						
					}

				}, TwitFeedProfileActivity.this, mProfileId, s);
				perform.execute();
			}
		});

		final ToggleButton profileToggleButton = (ToggleButton) findViewById(R.id.tw_profile_toggle);
		profileToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked hides the profile panel to give the timeline more room; unchecked shows
				// it again.
				mProfileViewFlipper.setVisibility(profileToggleButton.isChecked() ? View.GONE : View.VISIBLE);
			}
		});

		// Register broadcast for REFRESH_TWEET
		IntentFilter filter = new IntentFilter();
		filter.addAction("REFRESH_TWEET");
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast carries the changed tweet as a serializable extra named
				// "TweetFull"; if that extra is missing, nothing happens.
				if (mProfileTimelineAdapter != null) {
					TweetFull changedItem = (TweetFull) intent.getSerializableExtra("TweetFull");
					if (changedItem != null){
						mProfileTimelineAdapter.refreshData(changedItem);
					}
				}
			}
		};
		// On API 33 and later the receiver is registered as not exported. On earlier versions it
		// is guarded by a package-specific permission string, so only senders holding that
		// permission can deliver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TwitterFeedAnalytics.start(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		TwitterFeedAnalytics.stop(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Cancelling every task here keeps their completion callbacks from touching views after
		// the activity is gone.
		if (mGetUserAsync != null) {
			mGetUserAsync.cancel(true);
		}
		if (mTopRefreshTask != null) {
			mTopRefreshTask.cancel(true);
		}
		if (mBottomRefreshTask != null) {
			mBottomRefreshTask.cancel(true);
		}
		if (mProfileAsyncTask != null) {
			mProfileAsyncTask.cancel(true);
		}
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		mImagesPool.onDestroy();
		// Cleared after onDestroy so the destroyed pool cannot be used again through this field.
		mImagesPool = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are only logged; this activity takes no action on them.
		Log.e(TAG, "onActivityResult " + requestCode +  " " + resultCode + " " + (( data!=null ) ? data.toString() : ""));
	}

	private void getUserDetail(final String userName) {
		// A call that comes in while a fetch is still pending or running is dropped with a log
		// line, not queued.
		if (mGetUserAsync == null || mGetUserAsync.getStatus() == AsyncTask.Status.FINISHED) {

        mGetUserAsync = new AsyncTask<Void, Void, UserResponse>() {

          @Override
          protected UserResponse doInBackground(Void... params) {
            User profile = null;
            // Defaults to false, so a failed friendship lookup shows the follow toggle as
            // unchecked.
            Boolean isFriend = false;
            try {
              // substring(1) drops the leading character, so "@abc" is looked up as "abc". A null
              // name or an empty string throws here, the exception is caught, and the profile
              // stays null.
              profile = TwitterContext.getWebApi().getUser(userName.substring(1));
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (profile != null) {
              try {
                // The friendship check runs only after the user was found, comparing the signed-in
                // account's id with the profile's id.
                isFriend = TwitterContext.getWebApi().existsFriendship(
                    TwitterContext.getWebApi().getCurrentUser().getId(), profile.getId());
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            return new UserResponse(profile, isFriend);
          }

          @Override
          protected void onCancelled() {
            Log.d(TAG, "onCancelled");
            super.onCancelled();

          }

          @Override
          protected void onPreExecute() {
            super.onPreExecute();
            // Child 0 of the flipper is displayed while the fetch runs, and child 1 once the
            // profile is filled in.
            mProfileViewFlipper.setDisplayedChild(0);
          }

          @Override
          protected void onPostExecute(UserResponse user) {
            super.onPostExecute(user);

            // A null profile means the lookup failed. The else branch hides both the panel and the
            // timeline and disables the panel toggle.
            if (user.profile != null) {

              mProfileId = user.profile.getId();

              ExternalImageView userIcon = (ExternalImageView) TwitFeedProfileActivity.this
                  .findViewById(R.id.twProfileImageLandscape);

              userIcon.setImageUrl(user.profile.getProfileImageURL().toString());
              userIcon.setVisibility(View.VISIBLE);

              CustomTypeFaceTextView userBio = (CustomTypeFaceTextView) TwitFeedProfileActivity.this
                  .findViewById(R.id.tw_bio_profile_text);
              Spannable s = LinkifyUtil.format(user.profile.getDescription(), TwitterLinkifyManager.instance);
              userBio.setText(s);

              TextView profileName = (TextView) TwitFeedProfileActivity.this.findViewById(R.id.tw_profile_name);
              profileName.setText(user.profile.getName());

              TextView profileRealName = (TextView) TwitFeedProfileActivity.this
                  .findViewById(R.id.tw_profile_realname);
              profileRealName.setText("@" + user.profile.getScreenName());

              // Grouping follows the default locale; in a US locale, 12345 is shown as "12,345".
              NumberFormat thousandsFormatter = NumberFormat.getIntegerInstance();
              thousandsFormatter.setGroupingUsed(true);

              TextView tweets = (TextView) TwitFeedProfileActivity.this.findViewById(R.id.tw_num_tweets);
              Integer tweets_count = user.profile.getStatusesCount();
              tweets.setText(thousandsFormatter.format(tweets_count));

              // The follower count goes to tw_num_followers and the friends count to
              // tw_num_following; the local variable names are the reverse of their getters.
              TextView followers = (TextView) TwitFeedProfileActivity.this.findViewById(R.id.tw_num_followers);
              Integer following_count = user.profile.getFollowersCount();
              followers.setText(thousandsFormatter.format(following_count));

              TextView following = (TextView) TwitFeedProfileActivity.this.findViewById(R.id.tw_num_following);
              Integer followers_count = user.profile.getFriendsCount();
              following.setText(thousandsFormatter.format(followers_count));

              View verifiedProfile = TwitFeedProfileActivity.this.findViewById(R.id.tw_verified_profile);
              verifiedProfile.setVisibility(user.profile.isVerified() ? View.VISIBLE : View.GONE);

              ToggleButton followingButton = (ToggleButton) TwitFeedProfileActivity.this
                  .findViewById(R.id.tw_follow_button);
              // Unboxes isFriend, which is always non-null here because doInBackground starts it
              // at false.
              followingButton.setChecked(user.isFriend);
              mProfileViewFlipper.setDisplayedChild(1);

            } else {
              mProfileViewFlipper.setVisibility(View.GONE);
              mProfileTimeLineView.setVisibility(View.GONE);
              ToggleButton profileToggleButton = (ToggleButton) TwitFeedProfileActivity.this
                  .findViewById(R.id.tw_profile_toggle);
              profileToggleButton.setEnabled(false);
            }
          }

        }.execute();
      } else {
        Log.d(TAG, "Already executing this task");
      }

    }

	/**
	 * Result handed from the background fetch to the UI thread: profile is null when the lookup
	 * failed, and isFriend says whether the signed-in user follows that profile.
	 */
	public class UserResponse {
		public User profile;
		public Boolean isFriend;

		public UserResponse(User user, Boolean isFriend) {
			this.profile = user;
			this.isFriend = isFriend;
		}
	}

  @Override
  protected void onPause() {
    super.onPause();
    // The image pool follows the activity lifecycle, so pausing here and resuming below stay
    // matched with the activity's own calls.
    mImagesPool.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mImagesPool.onResume();
  }
}
