/*
 * Runs news-feed and friend-sync work requested by intents, handling one intent at a time on the
 * IntentService worker thread and dispatching on the action. A news-feed update reads its trigger
 * from the extras and its batch sizes from shared preferences of another package, falling back to
 * 30 when they are unavailable. It then refreshes or pages the feed through FacebookLib and
 * broadcasts a result after each fetch or failure. Every FacebookLib call gets its token from the
 * intent extra, or else from the first account in AccountManager. The friend sync writes each
 * friend's identity fields into the identities content URI.
 */
package com.tellerix.android.facebook.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.util.OperationExecutionTimes;
import com.tellerix.android.facebook.util.UriUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedSyncService extends IntentService {
	
	/**
	 * Extra key for a ready auth token; when the intent lacks it, the token is requested from
	 * AccountManager instead.
	 */
	private static final String EXTRA_AUTHTOKEN = "authtoken";

	private static final String TAG = "NewsFeedSyncService";
	
	private static final boolean DEBUG = false;
	
	/**
	 * The default posts count that will be fetched in one batch. 
	 */
	private static final int DEFAULT_QUERY_LIMIT = 30;

	public NewsFeedSyncService() {
		super("NewsFeedSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.tellerix.android.facebook.syncadapter.UPDATE_NEWS_FEED".equals(intent.getAction())) {
			updateNewsFeed(intent);
		} else if ("com.tellerix.android.facebook.syncadapter.CLEAN_NEWS_FEED".equals(intent.getAction())) {
			cleanNewsFeed(intent);
		} else if ("com.tellerix.android.facebook.syncadapter.SYNC_FRIENDS_IDENTITIES_ACTION".equals(intent.getAction())) {
			syncFriendsIdentities(intent);
		} else {
			// Thrown on the worker thread; the service does not catch it, so a caller must send
			// only the three actions above.
			throw new IllegalArgumentException("unsupported intent action: " + intent.getAction());
		}
	}
	
	/**
	 * Any failure, including a failure to obtain a token, is only logged; no broadcast is sent for
	 * this action.
	 */
	private void cleanNewsFeed(Intent intent) {
		try {
			FacebookLib lib = getFacebookLib(intent);
			lib.deleteUnusedNewsFeedData();
		} catch (Exception exception) {
			Log.w(TAG, "Failed to clean news feed", exception);
		}
	}

	private void updateNewsFeed(Intent intent) {
		INQFacebookContract.NewsfeedSyncTrigger trigger = null;
		SharedPreferences syncPref = null;
		try {
			try {
				// If the provider package is missing, syncPref stays null and every setting below
				// falls back to its default.
				Context provider = getApplicationContext().createPackageContext(
						"com.tellerix.android.provider", 0);
				syncPref = provider.getSharedPreferences(
						"INQNewsfeed", Context.MODE_WORLD_READABLE);
			} catch (Exception e) {
				Log.w(TAG,
						"Preferences context for the NewsFeedUpdate not found");
			}

			// The trigger is never null after this call, but valueOf can throw; the generic catch
			// then runs with trigger still null, so no result is broadcast.
			trigger = extractNewsfeedSyncTrigger(intent.getExtras());
			if (INQFacebookContract.NewsfeedSyncTrigger.AUTO.equals(trigger)
					|| INQFacebookContract.NewsfeedSyncTrigger.INITIAL
							.equals(trigger)) {
				// Throttle example: with 60 minutes, refreshSeconds is 3600, and an AUTO or
				// INITIAL request arriving less than 1800 seconds after the last recorded
				// getNewsFeed time returns early without fetching, broadcasting or notifying.
				int refreshMinutes = 60;
				if (syncPref != null)
					refreshMinutes = syncPref.getInt("NFRefreshMinute", 60); // expected
																				// in
																				// minutes
				int refreshSeconds = refreshMinutes * 60;

				long lastSync = OperationExecutionTimes
						.getOperationExecutionTime(getApplicationContext(),
								"getNewsFeed");
				// The stored time is compared against the current time in seconds; a value of zero
				// or less skips the throttle entirely.
				if (lastSync > 0L) {
					long timeSinceLastSyncSeconds = System
							.currentTimeMillis() / 1000L - lastSync;
					// if less than half of defined time has passed, do not start the sync
					if (timeSinceLastSyncSeconds < (refreshSeconds / 2)) {
						Log.d(TAG, "Too early to do " +
								INQFacebookContract.NewsfeedSyncTrigger.AUTO + " Sync. discarding it");
						return;
					}
				}
			}

			switch (trigger) {
			case INITIAL:
				int totalToFetch = DEFAULT_QUERY_LIMIT;
				int batchSize = DEFAULT_QUERY_LIMIT;

				if (syncPref != null) {
					totalToFetch = syncPref.getInt("NFInitialTotalFetchSize",
							DEFAULT_QUERY_LIMIT);
					batchSize = syncPref.getInt("NFInitialFetchBatchSize",
							DEFAULT_QUERY_LIMIT);
				}
				//guard from invalid configuration
				if ( batchSize <= 0 )
					batchSize = 1;
				
				// A non-positive total becomes -1, which is below any batch size, so the next
				// check also makes batchSize -1 and only the single refresh below runs.
				if ( totalToFetch <= 0 )
					totalToFetch = -1;
				
				if ( totalToFetch < batchSize)
					batchSize = totalToFetch;

				getFacebookLib(intent).refreshNewsFeed(batchSize);
				sendBroadcastNotification(
						trigger,
						INQFacebookContract.NewsfeedSyncResult.SUCCESS);

				// Paging example: total 100, batch 30 gives a refresh of 30, then older fetches of
				// 30 and 30, then a final fetch of the 10 left; a total of 20 with batch 30
				// shrinks the batch to 20 and leaves nothing to page.
				if (batchSize != -1) {
					int remainingToFetch = totalToFetch - batchSize;
					while (batchSize <= remainingToFetch) {
						getFacebookLib(intent).fetchOlderPosts(batchSize);
						sendBroadcastNotification(
								trigger,
								INQFacebookContract.NewsfeedSyncResult.SUCCESS);
						remainingToFetch = remainingToFetch - batchSize;
					}

					if (remainingToFetch > 0) {
						getFacebookLib(intent).fetchOlderPosts(remainingToFetch);
						sendBroadcastNotification(
								trigger,
								INQFacebookContract.NewsfeedSyncResult.SUCCESS);
					}
				}
				
				break;
			case MANUAL:
			case AUTO:
				int batchToFetch = DEFAULT_QUERY_LIMIT;

				if (syncPref != null) {
					batchToFetch = syncPref.getInt("NFUpdateBatchSize",
							DEFAULT_QUERY_LIMIT);
				}
				//guard from invalid configuration
				if ( batchToFetch <= 0 )
					batchToFetch = -1;

				getFacebookLib(intent).refreshNewsFeed(batchToFetch);
				sendBroadcastNotification(
						trigger,
						INQFacebookContract.NewsfeedSyncResult.SUCCESS);

				break;
			case MANUAL_OLDER_POSTS:
				//load older posts
				int olderPostsFetchSize = DEFAULT_QUERY_LIMIT;

				if (syncPref != null) {
					olderPostsFetchSize = syncPref.getInt(
							"NFFetchOldBatchSize", DEFAULT_QUERY_LIMIT);
				}
				//guard from invalid configuration
				if ( olderPostsFetchSize <= 0 )
					olderPostsFetchSize = -1;
				
				getFacebookLib(intent).fetchOlderPosts(olderPostsFetchSize);
				sendBroadcastNotification(
						trigger,
						INQFacebookContract.NewsfeedSyncResult.SUCCESS );
				
				break;
			default:
				break;
			}

		} catch (AuthenticationFailure e) {
			// can't update with this failure. Send out notification about failure.
			sendBroadcastNotification(
					trigger,
					INQFacebookContract.NewsfeedSyncResult.AUTH_FAIL);
		} catch (IOException e) {
			// can't update with this failure. Send out notification about
			// failure.
			sendBroadcastNotification(
					trigger,
					INQFacebookContract.NewsfeedSyncResult.CONNECTION_FAIL);
		} catch (AuthenticatorException e) {
			// can't update with this failure. Send out notification about
			// failure.
			sendBroadcastNotification(
					trigger,
					INQFacebookContract.NewsfeedSyncResult.AUTH_FAIL);
		} catch (Exception e) {
			// can't update with this failure. Send out notification about
			// failure.
			sendBroadcastNotification(
					trigger,
					INQFacebookContract.NewsfeedSyncResult.CONNECTION_FAIL);
		}

		// anyway, send notification to UI that the news feed update is done.
		ContentResolver resolver = getContentResolver();
		// Reached after success and after every caught failure, but not after the early return
		// from the throttle.
		resolver.notifyChange(UriUtils.buildPostUri(), null);
	}

	/**
	 * Called once per fetch, so each batch reads the token again and sets it on FacebookWebAPI
	 * before getting the FacebookLib instance; a null instance is reported as
	 * AuthenticationFailure.
	 */
	private FacebookLib getFacebookLib(Intent intent) throws AuthenticationFailure,
			IOException, OperationCanceledException, AuthenticatorException {
		String token = intent.getStringExtra(EXTRA_AUTHTOKEN);
		if (token == null) {
			token = getAuthtoken();
		}
		FacebookWebAPI.setToken(token);
		FacebookLib lib = FacebookLib.getInstance(this, token);
		if (lib == null) {
			throw new AuthenticationFailure();
		}
		return lib;
	}

	private String getAuthtoken() throws OperationCanceledException,
			AuthenticatorException, IOException {
		String token;
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager
				.getAccountsByType("com.tellerix.android.facebook");
		// Only the first account of the type is used; with no account the token is null.
		token = accounts.length == 0 ? null
				: accountManager.blockingGetAuthToken(accounts[0],
						"com.tellerix.android.facebook", true);
		return token;
	}
	
	private INQFacebookContract.NewsfeedSyncTrigger extractNewsfeedSyncTrigger(Bundle b){
		// A missing extra or bundle means AUTO. valueOf throws IllegalArgumentException for a
		// name that is not a constant.
		String triggerStr = b == null ? null : b.getString("inq_nf_trigger_extra");
		if ( triggerStr != null ){
			return INQFacebookContract.NewsfeedSyncTrigger.valueOf(triggerStr);
		} else {
			return INQFacebookContract.NewsfeedSyncTrigger.AUTO;
		}
	}
	
	/**
	 * Nothing is sent when trigger is null, because its name is put in the extras.
	 */
	private void sendBroadcastNotification(INQFacebookContract.NewsfeedSyncTrigger trigger, INQFacebookContract.NewsfeedSyncResult result){
		if (trigger == null) {
			return;
		}
		// The result and trigger travel as enum names, the same form that
		// extractNewsfeedSyncTrigger parses with valueOf.
		Intent intent = new Intent( "com.tellerix.android.facebook.action.FB_NEWSFEED_SYNC");
		intent.putExtra("inq_nf_result_extra", result.toString());
		intent.putExtra("inq_nf_trigger_extra", trigger.toString());
		sendBroadcast(intent);
	}
	
	/**
	 * The friends list is fetched in one request, and each entry becomes one row marked as a
	 * friend. A missing id or malformed picture object throws and aborts the whole insert, because
	 * the rows are written together only after the loop.
	 */
	private void syncFriendsIdentities(Intent intent) {
		try {
			String token = intent.getStringExtra(EXTRA_AUTHTOKEN);
			if (token == null) {
				token = getAuthtoken();
			}
			JSONObject responce = FacebookWebAPI.requestFriends(token);
			JSONArray friends = responce.getJSONArray("data");
			ContentResolver resolver = getContentResolver();
			ContentValues[] identitiesList = new ContentValues[friends.length()];
			for (int i = 0; i < friends.length(); i++) {
				JSONObject user = friends.getJSONObject(i);
				String id = user.getString("id");
				String name = user.optString("name");
				String firstName = user.optString("first_name");
				String middleName = user.optString("middle_name");
				String lastName = user.optString("last_name");
				String pictureUrl = null;
				// The picture URL sits two objects deep; when there is no picture, pic_square is
				// left out of the row rather than stored as null.
				if (user.has("picture")) {
					pictureUrl = user.getJSONObject("picture")
							.getJSONObject("data").getString("url");
				}
				ContentValues contentValues = new ContentValues();
				contentValues.put("uid", id);
				contentValues.put("first_name", firstName);
				contentValues.put("last_name", lastName);
				contentValues.put("middle_name", middleName);
				contentValues.put("name", name);
				contentValues.put("isfriend", 1);
				if (pictureUrl != null) {
					contentValues.put("pic_square", pictureUrl);
				}
				identitiesList[i] = contentValues;
			}
			resolver.bulkInsert(UriUtils.buildIdentitiesUri(), identitiesList);
		} catch (Exception exception) {
			Log.w(TAG, "Failed to sync identities", exception);
		}
		// Sent on both success and failure, so listeners learn the sync ended but not whether it
		// worked.
		sendBroadcast(new Intent("com.tellerix.android.facebook.syncadapter.SYNC_FRIENDS_IDENTITIES_COMPLETED"));
	}

}
