package com.tellerix.android.inqtwitterfeedlib;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.adapters.TimelineAdapter;
import com.tellerix.host.SystemHost;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

/**
 * Plays the host for the Twitter screens in tests: a fresh process' Twitter context, the account
 * the sign-in leaves (the local server's tokens for its first user), and a wait until the screens'
 * background tasks have ended and what they posted has run.
 */
public class TwitterTestHost extends SystemHost {

	public static final String TYPE = "com.tellerix.android.social.twitter";

	/** What a new process holds before the feed has run. */
	public static void freshProcess() {
		TwitterContext.setDB(null);
		TwitterContext.setCurrentUser(null);
		TwitterContext.setTwitterWebApi(null);
	}

	/** The account TwitterAuthenticateActivity stores after signing in to the local server. */
	public static void signedIn(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = new Account("Twitter", TYPE);
		am.addAccountExplicitly(account, null, null);
		am.setAuthToken(account, TYPE + ".auth_token", "100001-access");
		am.setAuthToken(account, TYPE + ".secret_token", "100001-secret");
	}

	/**
	 * Waits until TwitterContext's pool is idle and the main looper has run what was posted,
	 * including what the screens post a moment later (their refresh-complete messages).
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor executor = TwitterContext.executor;
		long deadline = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if (executor.getActiveCount() == 0 && executor.getQueue().isEmpty()) {
				quiet++;
			} else {
				quiet = 0;
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the screens' own AsyncTasks run on threads), then settles. */
	public static void until(Callable<Boolean> condition) throws Exception {
		idleUntil(condition);
		settle();
	}

	/** The feed screen's timeline behind the list's header and footer. */
	public static TimelineAdapter timeline(TwitterFeedFragment fragment) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.homeTimeLine);
		return (TimelineAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The launcher's Twitter panel added to an activity, once its revalidation has settled. */
	public static TwitterFeedFragment showPanel() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TwitterFeedFragment fragment = new TwitterFeedFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		TwitterTestHost.settle();
		return fragment;
	}

	/** Taps the link over the given text in a feed row's tweet, as a user's finger would. */
	public static void tapLink(TwitterFeedFragment fragment, long tweetId, String linkText) {
		TimelineAdapter timeline = timeline(fragment);
		ListView list = (ListView) fragment.getView().findViewById(R.id.homeTimeLine);
		for (int i = 0; i < timeline.getCount(); i++) {
			if (timeline.getItem(i).mTweetID == tweetId) {
				TextView text = (TextView) timeline.getView(i, null, list).findViewById(R.id.tweetText_group);
				Spanned spanned = (Spanned) text.getText();
				for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
					if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().equals(linkText)) {
						link.onClick(text);
						return;
					}
				}
			}
		}
		throw new AssertionError("no link " + linkText + " in tweet " + tweetId);
	}
}
