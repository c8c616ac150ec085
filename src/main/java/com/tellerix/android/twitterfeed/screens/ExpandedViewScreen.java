/*
 * Binds one TweetFull into the expanded layout: the tweet panel through TweetViewHolder, the
 * retweet and favorite toggles held in ViewFlipper groups, and a list of extended-info entries
 * drawn with images from the shared pool. initView must run before show, because it looks up the
 * views and wires the listeners; show stores the tweet and calls bind, which redraws everything
 * from mTweet. Retweet, favorite and unfavorite requests run as WebApiAsyncTask on
 * TwitterContext.executor. One shared listener flips a toggle to its progress child before a
 * request, and on completion it updates flags on mTweet, broadcasts the tweet, and rebinds. Reply
 * and quote open a composing activity that is looked up by class name.
 */
package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.ExternalImageView;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.ExtendedViewAdapter;
import com.tellerix.android.twitterfeed.adapters.TweetViewHolder;
import com.tellerix.android.twitterfeed.asynctasks.WebApiAsyncTask;
import com.tellerix.android.twitterfeed.interfaces.OnTwitter4jCommandListener;
import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;

public class ExpandedViewScreen extends IScreen {

	protected static final String TAG = ExpandedViewScreen.class.getSimpleName();

	/**
	 * Action set on the intent that launchShout sends to the composing activity.
	 */
	private static final String ACTION_LAUNCH_SHOUT_WITH_DATA = "com.tellerix.shout.LAUNCH_WITH_DATA";

	ScrollView mMainScroller;
	
    /**
     * Kept so hideView can cancel the retweet/quote dialog if it is still open.
     */
    AlertDialog mRetweetQuoteDialog;

    private ListImagesPool mImagesPool;

	ImageButton mPanelBack;
	ImageButton mPanelReplay;
	ImageButton mPanelShare;
	
	ViewFlipper mPanelRetweetGroup;
    ViewFlipper mPanelFavoriteGroup;
    
    ViewGroup mExpandedView;
    
    TextView mUserName;
    TextView mRweetTimestamp;
    ExternalImageView mLinkSmallImageLandscape;
    ExternalImageView mLinkSmallImagePortrait;
    ExternalImageView mLinkBigImage;
    TextView mLinkText;
    TextView mLinkUrl;
    
    ListView mExtendedListView;

    private LayoutInflater mInflater;
    TweetFull mTweet;
    
    TweetViewHolder mTweetViewHolder;

	/**
	 * Finds the child by id and shows it by index, so viewid must name a direct child of the
	 * flipper for indexOfChild to give its position.
	 */
	private void switchView(ViewFlipper group, int viewid) {
		View viewToDisplay = group.findViewById(viewid);
		group.setDisplayedChild(group.indexOfChild(viewToDisplay));
	}
	
	
	public ExpandedViewScreen(Activity activity, ScreenSwitcher screenSwitcher, ListImagesPool imagesPool ) {
		super( activity, screenSwitcher );
		mImagesPool = imagesPool;
	}
	
	/**
	 * Tells any receiver of the "REFRESH_TWEET" broadcast about the updated tweet; the tweet
	 * travels in the "TweetFull" extra, the same key the activity reads.
	 */
	private void refreshData(TweetFull tweet) {
        Intent i = new Intent( "REFRESH_TWEET" );
        i.putExtra( "TweetFull", tweet );
        getAppContext().sendBroadcast(i);
    }
	
	@Override
	public void initView(View rootView, LayoutInflater inflater) {
		mInflater = inflater;
		mExpandedView = (ViewGroup) rootView.findViewById( R.id.tw_expanded_view_screen );
		mMainScroller = (ScrollView) rootView.findViewById(R.id.SCROLLER_ID);
        
		mPanelRetweetGroup = (ViewFlipper) mExpandedView.findViewById(R.id.tw_panel_retweet_group);
		mPanelFavoriteGroup = (ViewFlipper) mExpandedView.findViewById(R.id.tw_panel_favorite_group);
		
		// One listener serves all the API tasks below; the message string tells which command ran,
		// compared without regard to case against the WebApiAsyncTask constants.
		OnTwitter4jCommandListener dl = new OnTwitter4jCommandListener() {
            
            @Override
            public void onOnTwitter4jCommandDone(int result, boolean cancelled, String message) {
            	
            	Log.d(TAG, "onOnTwitter4jCommandDone: " + result);
            	
            	Log.d(TAG, "onOnTwitter4jCommandDone: " + message);
                        	
                // A result of 0 means success; the local flags on mTweet are set from the command
                // name rather than fetched again, and the tweet is then broadcast.
                if ( result == 0 ) {
                	if ( message.equalsIgnoreCase( WebApiAsyncTask.RETWEET ) ) {
                		mTweet.mTweetRetweetedStatus = true;
                		
                	} else if ( message.equalsIgnoreCase( WebApiAsyncTask.FAVORITE ) ) {
                		mTweet.mTweetFavoritedStatus = true;
                		
                	} else if ( message.equalsIgnoreCase( WebApiAsyncTask.DEFAVORITE ) ) {
                		mTweet.mTweetFavoritedStatus = false;
                		
                	} else if ( message.equalsIgnoreCase( WebApiAsyncTask.QUOTE ) ) {
                		getScreenSwitcher().switchToQuoteScreen(mTweet);
                		
                	}
                	
                    refreshData(mTweet);

                }
                else {
                	// A result of -121 shows the no-network toast; any other non-zero result shows
                	// the generic error toast, and mTweet stays unchanged.
                	if ( result == -121 ) {
                		Toast.makeText(getAppContext(), getAppContext().getString(R.string.tw_toast_error_no_network), Toast.LENGTH_LONG).show();
                	}
                	else {
                        Toast.makeText(getAppContext(), getAppContext().getString(R.string.tw_toast_error_generic), Toast.LENGTH_LONG).show();
                	}
                }
                
                // Rebinding on both paths moves the flippers off their progress child: after
                // success they show the new state, after failure they return to the old flags.
                bind();
            }
            
            @Override
            public void onOnTwitter4jCommandPreExecute(String message) {
            	// Favorite and unfavorite share one progress child; other commands leave the
            	// panels as they are.
            	if ( message.equalsIgnoreCase( WebApiAsyncTask.RETWEET ) ) {
            		switchView( mPanelRetweetGroup, R.id.tw_panel_retweet_progress );
            		
            	} else if ( message.equalsIgnoreCase( WebApiAsyncTask.FAVORITE ) ) {
            		switchView( mPanelFavoriteGroup, R.id.tw_panel_favorite_progress );
            		
            	} else if ( message.equalsIgnoreCase( WebApiAsyncTask.DEFAVORITE ) ) {
            		switchView( mPanelFavoriteGroup, R.id.tw_panel_favorite_progress );
            		
            	}
            }
        };

		mPanelBack = (ImageButton) mExpandedView.findViewById(R.id.tw_panel_back);
		mPanelBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The back button closes the hosting activity.
                getAppContext().finish();
            }
        });
		
		mPanelReplay = (ImageButton) mExpandedView.findViewById(R.id.tw_panel_replay);
        mPanelReplay.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the composer with the reply prefix from getStatusText, for example "@bob
                // ".
                launchShout( arg0.getContext(), TWEET_TYPE.REPLY, mTweet );
            }
        });
        
        ImageButton mPanelRetweetOff = (ImageButton) mExpandedView.findViewById(R.id.tw_panel_retweet_off);
        mPanelRetweetOff.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRetweetDialog( arg0.getContext() );
            }

            private void showRetweetDialog( final Context context ) {
            	
                // The positive button retweets through the API and the negative button opens the
                // quote composer; both buttons share retweetListener, which switches on which.
                AlertDialog.Builder b = new AlertDialog.Builder( getAppContext() );

                b.setTitle( getAppContext().getString( R.string.retweet_dialog_title ) );
                DialogInterface.OnClickListener retweetListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: // retweet
                            Log.d(TAG, "Retweeting " + mTweet.mTweetID);
                            WebApiAsyncTask retweetingAsyncTask = new WebApiAsyncTask( dl, getAppContext(), mTweet.mTweetID, WebApiAsyncTask.RETWEET );
                            retweetingAsyncTask.executeOnExecutor( TwitterContext.executor );
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE: // quote
                            launchShout( context, TWEET_TYPE.RETWEET_WITH_QUOTE, mTweet );
                            break;
                        }
                    }
                };

                b.setPositiveButton( getAppContext().getString( R.string.retweet_dialog_retweet_label), retweetListener);
                b.setNegativeButton( getAppContext().getString( R.string.retweet_dialog_quote_label), retweetListener);
                b.setMessage("Retweet this to your followers?");

                // Stored in the field before showing, so hideView can reach the dialog later.
                mRetweetQuoteDialog = b.create();
                mRetweetQuoteDialog.show();
            }
        });
        
        ImageButton mPanelFavoriteOff = (ImageButton) mExpandedView.findViewById(R.id.tw_panel_favorite_off);
        mPanelFavoriteOff.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The "off" button is the one displayed while the tweet is not favorited, so a
                // click asks to favorite it; the "on" button below asks to unfavorite it.
                WebApiAsyncTask favoritedAsyncTask = new WebApiAsyncTask( dl, getAppContext(), mTweet.mTweetID, WebApiAsyncTask.FAVORITE );
                favoritedAsyncTask.executeOnExecutor( TwitterContext.executor );
            }
        });
        
        ImageButton mPanelFavoriteOn = (ImageButton) mExpandedView.findViewById(R.id.tw_panel_favorite_on);
        mPanelFavoriteOn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                WebApiAsyncTask favoritedAsyncTask = new WebApiAsyncTask( dl, getAppContext(), mTweet.mTweetID, WebApiAsyncTask.DEFAVORITE );
                favoritedAsyncTask.executeOnExecutor( TwitterContext.executor );
            }
        });
        
        mPanelShare = (ImageButton) mExpandedView.findViewById(R.id.tw_panel_share);
        mPanelShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "Sharing");

                // Builds a plain-text share; the subject is added only when TwitterContext has a
                // current user. Example text: tweet "hi" by name "Ann", real name "ann" gives "hi
                // -- Ann (@ann)".
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("text/plain");
                if (TwitterContext.getCurrentUser() != null) {
                    Log.d(TAG, "Setting current user details");
                    String realName = TwitterContext.getCurrentUser()
                            .getScreenName();
                    String userName = TwitterContext.getCurrentUser()
                            .getName();
                    shareIntent
                            .putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    userName
                                            + " (@"
                                            + realName
                                            + ") has shared a tweet with you");
                }
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        mTweet.mTweetText
                                + " -- "
                                + mTweet.mTweetName
                                + " (@"
                                + mTweet.mTweetRealName
                                + ")");
                Intent chooser = Intent.createChooser(
                        shareIntent,
                        "Share via");
                // The chooser is the intent that actually starts, so it needs NEW_TASK of its own;
                // setting the flag only on shareIntent would not affect how the chooser launches.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(chooser);
            }
        });
        
        
        mExtendedListView = (ListView) mExpandedView.findViewById( R.id.tw_extended_list );
        mExtendedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onItemClick @ " + position);

				// The click position indexes mTweet.mExtendedInfo directly, the same list bind
				// hands to the adapter, so rows and entries line up one to one; a null entry is
				// only logged.
				TweetExtendedInfo tei = mTweet.mExtendedInfo.get(position);
				if (tei != null) {
					Log.d(TAG, "ACTION_VIEW: " + tei.mUrl);

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tei.mUrl));
					getAppContext().startActivity(i);
				} else {
					Log.d(TAG, "ACTION_VIEW: cannot find URL!");
				}
			}
		});

        // keep the list itself pinned; the main scroller does the scrolling
        mExtendedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Every scroll event resets the list's offset; this relies on
				// setListViewHeightBasedOnChildren making the list tall enough to show every row
				// inside the main scroller.
				mExtendedListView.scrollTo(0, 0);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mExtendedListView.scrollTo(0, 0);
			}
        });
		
        View tweetPanel = mExpandedView.findViewById( R.id.SCROLLER_ID );
        // The holder is bound to the scroller's subtree, where the basic tweet template's views
        // live.
        mTweetViewHolder = TweetViewHolder.bindHolder( tweetPanel );
        
        mUserName = (TextView) mExpandedView.findViewById(R.id.userName);
        mTweetViewHolder.getProfilePicImage().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getAppContext(),	TwitFeedProfileActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                // The extra is the text bind put in mUserName, so it includes the leading "@", for
                // example "@bob".
                intent.putExtra( "twitProfileId", mUserName.getText() );
                getAppContext().startActivity( intent );
            }
        });

	}
	
	/**
	 * Needs initView to have run and mTweet to be non-null; it is called by show and after every
	 * API command completes.
	 */
	public void bind() {

		mTweetViewHolder.setLinksClickable( true );
		mTweetViewHolder.setTemplateBasic( mTweet, false );
	
    	mUserName.setText( "@" + mTweet.mTweetRealName );
    	// The listener is replaced on each bind; it does the same as the profile-picture click,
    	// passing the "@name" text.
    	mUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getAppContext(), TwitFeedProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("twitProfileId", mUserName.getText());
                getAppContext().startActivity(intent);
            }
        });
    	
    	// Each flipper shows its on or off child to match the flags, which also clears any
    	// progress child left from a pending request.
    	if ( mTweet.mTweetRetweetedStatus ) {
            switchView(mPanelRetweetGroup, R.id.tw_panel_retweet_on);
        } else {
            switchView(mPanelRetweetGroup, R.id.tw_panel_retweet_off);
        }
    	
    	if (mTweet.mTweetFavoritedStatus) {
            switchView(mPanelFavoriteGroup, R.id.tw_panel_favorite_on);
        } else {
            switchView(mPanelFavoriteGroup, R.id.tw_panel_favorite_off);
        }

        if ( mTweet.hasExtendedInfo() ) {
			// A new adapter is built on each bind, then the list height is recomputed so the main
			// scroller shows all rows.
			ExtendedViewAdapter adapter = new ExtendedViewAdapter(mInflater, mTweet.mExtendedInfo, mImagesPool);
	        mExtendedListView.setAdapter( adapter );

            mExtendedListView.setVisibility( View.VISIBLE );
            //adjust listview
            com.tellerix.android.twitterfeed.screens.ExpandedViewScreen.setListViewHeightBasedOnChildren(mExtendedListView);
            mExtendedListView.scrollTo(0, 0);
        } else {
        	mExtendedListView.setVisibility( View.GONE );
        }

        // scroll the main scroller back to the top so the scroller and its contents
        // look right (otherwise the panel may hide the first entry of the list)
        mMainScroller.requestLayout();
        // Scrolls to the top in several ways, so the top is reached whether or not the pending
        // layout has finished.
        mMainScroller.fullScroll( ScrollView.FOCUS_UP );
        mMainScroller.scrollTo(0, 0);
        mMainScroller.smoothScrollTo(0, 0);
	}

    /**
     * Sets the list's height to the sum of its rows' measured heights plus dividers and vertical
     * padding. Example: rows of 100, 120 and 80 px, a 2 px divider and 8 px top and bottom padding
     * give 300 + 4 + 16 = 320. The adapter must be null or an ExtendedViewAdapter, because the
     * cast throws for any other type.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ExtendedViewAdapter listAdapter = (ExtendedViewAdapter) listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // The inner width is the list width minus horizontal padding, for example 720 with 16 + 16
        // padding gives 688.
        Integer MaxListViewWidth = listView.getWidth() > 0
                ? listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight()
                : 624;

        if (listView.getWidth() == 0) {
            // Not laid out yet: measure again once the list has its real width.
            final ListView unmeasuredList = listView;
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // The rerun happens only once a real width exists, so the call inside it never
                    // posts again, and the posting stops after one retry.
                    if (unmeasuredList.getWidth() > 0) {
                        setListViewHeightBasedOnChildren(unmeasuredList);
                    }
                }
            });
        }

        Integer totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing a null convertView makes each row fresh, so rows are measured independently
            // of any recycled view.
            View listItem = listAdapter.getView(i, null, listView);

            // Each row is measured at exactly the list's inner width (624 px before the list has
            // been laid out), and with an unspecified height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(MaxListViewWidth, View.MeasureSpec.EXACTLY), 0);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows are separated by dividers, so n rows have n - 1 dividers.
        Integer dividersHeight = listView.getDividerHeight()
                * (listAdapter.getCount() - 1);
        params.height = totalHeight + dividersHeight;
        params.height += listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);

        listView.requestLayout();
        listView.scrollTo(0, 0);
    }
	

	public void show( TweetFull tweet ) {
		// The tweet must be stored before bind, because bind and every click listener read mTweet.
		mTweet = tweet;
		
		bind();
		
		showView();
	}

	public void showView() {
	}

	public void hideView() {
		// Cancelling the stored dialog does not clear the field, so later calls cancel the same
		// dialog again.
		if (mRetweetQuoteDialog != null) {
            Log.d(TAG, "Dismissing dialog");
            mRetweetQuoteDialog.cancel();
        }
	}

	/**
	 * The target activity is resolved by class name at runtime; if the class is absent, the
	 * exception is logged and nothing starts. The MIME type carries the enum name, "REPLY" or
	 * "RETWEET_WITH_QUOTE", and the tweet ID goes into inReplyToStatusId for both types.
	 */
	public void launchShout( Context context, TWEET_TYPE tweetType, TweetFull tweet ) {
        try {
            Intent postIntent = new Intent(context,
                    Class.forName("com.tellerix.android.shs.shout.activities.ShoutActivity"));
            postIntent.setAction(ACTION_LAUNCH_SHOUT_WITH_DATA);
            postIntent.addCategory("twitter");
            postIntent.setType(tweetType.toString());
            postIntent.putExtra("inReplyToStatusId", tweet.mTweetID);
            postIntent.putExtra("statusText", getStatusText( tweetType, tweet ));
            
            context.startActivity(postIntent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    private enum TWEET_TYPE { 
    	REPLY, RETWEET_WITH_QUOTE
    };
    
    public String getStatusText( TWEET_TYPE tweetType, TweetFull tweet ) {
    	String statusText = "";
        
        switch (tweetType) {
        // prepend user name
        case REPLY:
            statusText = "@" + tweet.mTweetRealName + " ";
            break;
            
        // prepend retweet text
        case RETWEET_WITH_QUOTE:
            statusText = "\"@" + tweet.mTweetRealName + " " + tweet.mTweetText + " \"";
            break;
        }
        
        return statusText;
    }

}
