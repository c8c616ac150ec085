/*
 * Shows one tweet in an expanded view, taking the tweet from the intent extra "TweetFull" and
 * building an ExpandedViewScreen and a ComposingScreen over the same content root. The activity
 * serves as the ScreenSwitcher for both screens and sends reply and quote requests to the
 * composing screen. It shares one image pool with the expanded screen and re-shows the tweet
 * whenever an image download finishes. When the tweet's template is LOADING, a background task
 * loads it while a progress view is visible. The lifecycle callbacks forward pause, resume and
 * destroy to the pool, and on stop they hide the expanded screen's dialog.
 */
package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterFeedAnalytics;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitterfeed.asynctasks.LoadTweetAsyncTask;
import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;
import com.tellerix.android.twitterfeed.models.TemplateLogic;

import java.util.concurrent.atomic.AtomicReference;

public class ExpandedTweetActivity extends Activity implements ScreenSwitcher {

	static final String TAG = ExpandedTweetActivity.class.getSimpleName();

	ExpandedViewScreen mExpandedViewScreen;
	ComposingScreen mComposingScreen;

	private ListImagesPool mImagesPool;

	private TweetFull mTweetFull;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tw_expanded_fragment);
		
		// pool for loading sharing-items' images
		Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
		// Every finished download re-renders the whole tweet, whether or not it succeeded, so
		// images appear as soon as they arrive; the listener reads mExpandedViewScreen and
		// mTweetFull as they stand when the callback runs.
		mImagesPool = new ListImagesPool(this, downloader,
				new AsyncImageDownloader.ImageDownloadListener() {

					@Override
					public void downloadComplete(String url,
							AtomicReference<Drawable> imageRef, boolean isSuccessfull) {
						mExpandedViewScreen.show(mTweetFull);
					}
				});

		LayoutInflater inflater = LayoutInflater.from(this);

		// The key "TweetFull" must match the one showExpandedView writes; the cast yields null if
		// the extra is absent.
		mTweetFull = (TweetFull) getIntent().getSerializableExtra("TweetFull");

		// For the LOADING template the progress view stays visible until the task's onPostExecute,
		// which re-shows mTweetFull and ignores the result array.
		if (TemplateLogic.getTemplate(mTweetFull) == TemplateLogic.Template.LOADING) {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			new LoadTweetAsyncTask(this) {
				@Override
				protected void onPostExecute(TweetFull[] result) {
					mExpandedViewScreen.show( mTweetFull );
					findViewById(R.id.progress).setVisibility(View.GONE);
				}
			}.execute(mTweetFull);			
		} else {
			findViewById(R.id.progress).setVisibility(View.GONE);
		}

		// Both screens look up their views under the activity's content root, so each one's
		// initView can reach any view in tw_expanded_fragment.
		if (mTweetFull != null) {
			mExpandedViewScreen = new ExpandedViewScreen( this, this, mImagesPool );
			mExpandedViewScreen.initView( getWindow().getDecorView().findViewById(android.R.id.content), inflater );
			
			mComposingScreen = new ComposingScreen( this, this );
			mComposingScreen.initView( getWindow().getDecorView().findViewById(android.R.id.content), inflater );
		}
	}

	/**
	 * The allow_expanded_view resource picks the target: this activity with the tweet as an extra,
	 * or a browser VIEW intent on the tweet's web URL. FLAG_ACTIVITY_NEW_TASK lets ctx be a
	 * non-Activity context.
	 */
	public static void showExpandedView( Context ctx, TweetFull tweetFull) {
		Intent intent;
		if (ctx.getResources().getBoolean(R.bool.allow_expanded_view)) {
			intent = new Intent(ctx, ExpandedTweetActivity.class);
			intent.putExtra("TweetFull", tweetFull);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
            intent.setData( Uri.parse( getExpandedViewBrowserUrl(tweetFull) ) );
		}
	
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		ctx.startActivity(intent);		
	}
	
	public static String getExpandedViewBrowserUrl(TweetFull tweetFull) {
		return "https://twitter.com/" + tweetFull.mTweetRealName + "/status/" + tweetFull.mTweetID;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TwitterFeedAnalytics.start(this);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// Hiding the view cancels any open retweet dialog, so it is not left attached while the
		// activity is stopped.
		if ( mExpandedViewScreen != null ) {
			Log.d(TAG, "hiding view");
			mExpandedViewScreen.hideView();
		}

		super.onStop();
		TwitterFeedAnalytics.stop(this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible composer, and only leaves the activity when no composer is
		// showing.
		if ( mComposingScreen != null && mComposingScreen.isVisible() ) {
			mComposingScreen.hideView(); 
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		super.onDestroy();

		mImagesPool.onDestroy();
		mImagesPool = null;
	}

	@Override
	public void switchToLoginScreen() {
		// not used
	}

	@Override
	public void switchToFeedsScreen(boolean syncWithRemoteServer) {
		// not used
	}

	@Override
	public void switchToExpandedScreen(TweetFull tweet) {
		// not used
	}

	@Override
	public void switchToReplyScreen( TweetFull tweet ) {
		mComposingScreen.showViewAsReplyScreen( tweet );
	}

	@Override
	public void switchToQuoteScreen( TweetFull tweet ) {
		mComposingScreen.showViewAsQuoteScreen( tweet );
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult " + requestCode + " " + resultCode + " "
				+ (data != null ? data.toString() : ""));

		// Results are passed on only after the composing screen has been built, which happens only
		// when a tweet arrived in the intent.
		if ( mComposingScreen != null ) {
			mComposingScreen.onActivityResult(requestCode, resultCode, data);
		}	
	}

    @Override
    protected void onPause() {
        super.onPause();

        mImagesPool.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

        mImagesPool.onResume();
        // Resuming re-binds the tweet, so changes made while paused show up again.
        mExpandedViewScreen.show( mTweetFull );
    }

}
