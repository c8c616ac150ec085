package com.tellerix.android.facebook.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.location.Location;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.data.CalendarSynchronizerTask;
import com.tellerix.android.facebook.data.DeleteUnusedDataTask;
import com.tellerix.android.facebook.data.DownloadLockManager;
import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.data.OnRefreshListener;
import com.tellerix.android.facebook.data.PostFacebookData;
import com.tellerix.android.facebook.data.PostRSVPStatusTask;
import com.tellerix.android.facebook.data.PostStatusTask;
import com.tellerix.android.facebook.data.RefreshFacebookData;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;
import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.facebook.util.CursorUtils;
import com.tellerix.android.facebook.util.JSONCursor;
import com.tellerix.android.facebook.util.OperationExecutionTimes;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.facebook.util.tracer.TracerContextWrapper;
import com.tellerix.facebook.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLib {
	private static final String TAG = FacebookLib.class.getSimpleName();

	public static String USER_LIKES = "user_likes";
	private static String LIKES = "likes";
	public static String COUNT = "count";
	public static String LIKERS = "likers";
	private static String NAME = "name";
	private static String ID = "id";

	/**
	 * Each Context maps to a weak reference to its lib, so the map never keeps a lib alive. Once
	 * no caller holds the lib, the next lookup builds a fresh instance and, in
	 * getAuthenticatedLib, fetches a new token from AccountManager.
	 */
	private static final WeakHashMap<Context, WeakReference<FacebookLib>> sInstancesByContext = new WeakHashMap<Context, WeakReference<FacebookLib>>();

	private Context mContext;
	private static ContentObserver sLogoutListener = null;

	/**
	 * Returns null when either argument is null. Otherwise it reuses the cached instance for this
	 * context, or creates one that wraps the context in a TracerContextWrapper.
	 */
	public static synchronized FacebookLib getInstance(Context context,
			String oAuthToken) {
		if (context != null && oAuthToken != null) {
			if (sInstancesByContext == null
					|| !sInstancesByContext.containsKey(context)
					|| sInstancesByContext.get(context) == null
					|| sInstancesByContext.get(context).get() == null) { // Auth
																			// data
																			// needs
																			// to
																			// be
																			// refreshed.
				sInstancesByContext.put(context,
						new WeakReference<FacebookLib>(new FacebookLib(
								new TracerContextWrapper(context), oAuthToken)));
			}
			// The token lives statically in FacebookWebAPI and is shared by every instance. It is
			// set even when an existing instance is reused, so the token from the most recent call
			// is used by all of them.
			FacebookWebAPI.setToken(oAuthToken);
			return sInstancesByContext.get(context).get();
		} else {
			return null;
		}
	}

	/**
	 * Also sets the response locale from the fb_response_locale resource, which like the token is
	 * shared statically.
	 */
	protected FacebookLib(Context context, String oAuthToken) {
		mContext = context;

		FacebookWebAPI.setToken(oAuthToken);
		FacebookWebAPI.setLocale(context.getString(R.string.fb_response_locale));
	}

	/**
	 * Any exception counts as not authenticated. This may block for up to 2 seconds and has the
	 * side effects of getAuthenticatedLib.
	 */
	public static boolean isAuthenticated(Context context) {
		try {
			getAuthenticatedLib(context);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized FacebookLib getAuthenticatedLib(Context context)
			throws AuthenticationFailure {
		if (context == null) {
			throw new IllegalArgumentException("Context can not be null");
		}
		// The observer is registered only once per process, through the first caller's context.
		// Any change notified on the logout/ URI empties the instance cache, which forces the next
		// getAuthenticatedLib call back through AccountManager.
		if (sLogoutListener == null) {
			// With a null Handler, onChange runs on the thread that delivers the notification, not
			// on a looper thread.
			sLogoutListener = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					Log.d(TAG, "Logout: Cleaning contexts");
					synchronized (FacebookLib.class) {
						sInstancesByContext.clear();
					}
				}
			};
			// notifyForDescendants is false, so only a notification on exactly logout/ clears the
			// cache, not one on a child path.
			context.getContentResolver().registerContentObserver(
					new Uri.Builder().scheme(
							ContentResolver.SCHEME_CONTENT)
							.authority("com.tellerix.android.facebook.provider")
							.path("logout/").build(), false, sLogoutListener);
		}
		// A cached instance is returned without checking its token again; only the logout observer
		// or garbage collection drops it.
		if (sInstancesByContext.containsKey(context)
				&& sInstancesByContext.get(context) != null
				&& sInstancesByContext.get(context).get() != null) {
			return sInstancesByContext.get(context).get();
		} else {
			AccountManager am = AccountManager.get(context);
			Account[] accounts = am
					.getAccountsByType("com.tellerix.android.facebook");
			if (accounts.length == 0) {
				throw new AuthenticationFailure("No account");
			} else {
				// Only the first account of this type is used. With no Activity and no callback,
				// the result is read by blocking on the future in a worker thread.
				final AccountManagerFuture<Bundle> future = am.getAuthToken(
						accounts[0], "com.tellerix.android.facebook", null,
						null, null, null);
				try {
					ScheduledExecutorService executor = Executors
							.newSingleThreadScheduledExecutor();
					// invokeAll waits at most 2 seconds, because the callable blocks on the
					// AccountManager future. If the token is not ready in time, the task is
					// cancelled, results.get(0).get() throws CancellationException, and the outer
					// catch turns that into an AuthenticationFailure.
					List<Future<String>> results = executor
							.invokeAll(Arrays.asList(new Callable<String>() {

								@Override
								public String call()
										throws AuthenticationFailure, Exception {
									try {
										String authtoken = future.getResult()
												.getString("authtoken");
										if (authtoken == null) {
											throw new AuthenticationFailure(
													"Not authenticated");
										}
										return authtoken;
									} catch (OperationCanceledException e) {
										throw (new AuthenticationFailure(
												"Authentication cancelled", e));
									} catch (AuthenticatorException e) {
										throw (new AuthenticationFailure(
												"Authenctication Failure: "
														+ e.getMessage(), e));
									} catch (IOException e) {
										throw (new AuthenticationFailure(
												"Authenctication Failure: "
														+ e.getMessage(), e));
									}
								}
							}), 2, TimeUnit.SECONDS);
					// A new single-thread executor is made on every call, so it must be shut down
					// to let its thread end.
					executor.shutdown();
					String token = null;
					if (results != null && results.size() >= 1) {
						// An AuthenticationFailure thrown inside call() arrives here wrapped in an
						// ExecutionException. The catch below wraps it again, so the original
						// message ends up nested inside the new one.
						token = results.get(0).get();
					}
					if (token == null) {
						throw new AuthenticationFailure("Not authenticated");
					}

					return FacebookLib.getInstance(context, token);
				} catch (Exception e) {
					throw (new AuthenticationFailure("Authentication Failure: "
							+ e.getMessage(), e));
				}
			}
		}
	}

	public void validateCurrentUserID() throws AuthenticationFailure {
		RefreshFacebookData.ensureCurrentIdIsValid(getContext());
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The instance cache stays keyed by the context this lib was created for, not by the one set
	 * here.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Shortcut to {@linkplain #getIdentity(long, short)} with no flags.
	 * 
	 * @param uid
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookIdentity getIdentity(long uid) throws IOException,
			AuthenticationFailure {
		return getIdentity(uid,
				INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Gets an identity. Note: the resulting identity may not have all fields
	 * available.
	 * 
	 * @param uid
	 * @param flags
	 * @return an identity, or null if not found and
	 *         {@link INQFacebookContract#DATA_DB_ONLY} is specified
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookIdentity getIdentity(long uid, short flags)
			throws IOException, AuthenticationFailure {
		ArrayList<Long> uids = new ArrayList<Long>();
		uids.add(uid);
		// Flags are a bitmask. NO_CACHE goes straight to the web API, and nothing is written to
		// the provider on that path.
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			return new FacebookIdentity(FacebookWebAPI
					.getIdentities(uids));
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				RefreshFacebookData.refreshIdentities(getContext(), uids);
			}
			Cursor cursor = null;
			try {
				Uri identityUri = UriUtils.buildQueryIdentityUri(uid);
				cursor = getContext().getContentResolver().query(identityUri,
						null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return new FacebookIdentity(cursor);
				} else {
					// Not found
					if (((INQFacebookContract.DATA_FORCE_REFRESH | INQFacebookContract.DATA_DB_ONLY) & flags) != 0) { 
						// Don't refetch or do anything else
						return null;
					} else {
						// The retry passes only FORCE_REFRESH, and that flag makes a second miss
						// return null. So the recursion goes at most one level deep, and any other
						// flags the caller gave are dropped on the retry.
						return getIdentity(uid,
								INQFacebookContract.DATA_FORCE_REFRESH); // Try
																			// again,
																			// force
																			// a
																			// refresh
					}
				}
			} finally {
				// The cursor is closed on every path, including when the identity is found and
				// returned.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Shortcut to {@linkplain #getIdentities(ArrayList, short)} with no flags.
	 * 
	 * @param uid
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookIdentities getIdentities(ArrayList<Long> uids)
			throws IOException, AuthenticationFailure {
		return getIdentities(uids,
				INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Gets identities. Note: the resulting identity may not have all fields
	 * available.
	 * 
	 * @param uid
	 * @param flags
	 * @return a cursor of identities. The returned cursor does not guarantee
	 *         that only found identities will be returned. If the flag
	 *         {@link INQFacebookContract#DATA_DB_ONLY} is specified, some given
	 *         identities may not have correlated a resultant identity in the
	 *         cursor.
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookIdentities getIdentities(
			ArrayList<Long> uids, short flags) throws IOException, AuthenticationFailure {

		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			return new FacebookIdentities(FacebookWebAPI
					.getIdentities(uids));
		} else {
			// Fetches current local data, if nothing then they fetch from
			// server.
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				// FORCE_REFRESH combined with DB_ONLY skips the network refresh, so only what is
				// already stored is read.
				if ((INQFacebookContract.DATA_DB_ONLY & flags) == 0) {
					RefreshFacebookData.refreshIdentities(getContext(), uids);
				}
			}

			Uri uri = UriUtils.buildIdentitiesUri();

			// The provider gets the uids as one comma-joined string in the selection parameter,
			// with no selectionArgs. For example, [12, 34] becomes "12,34". A null or empty list
			// gives an empty selection.
			String selectionArgs = uids == null || uids.isEmpty() ? ""
					: TextUtils.join(",", uids);

			// Starts with local data.
			Cursor cursor = getContext().getContentResolver().query(uri, null, selectionArgs,
					null, null);

			if (cursor == null || uids == null || cursor.getCount() != uids.size()) {
				// A refetch happens only when the row count differs from the number of uids and
				// neither FORCE_REFRESH nor DB_ONLY is set. That limits the work to one refresh
				// followed by one requery.
				if (uids != null && ((INQFacebookContract.DATA_FORCE_REFRESH | INQFacebookContract.DATA_DB_ONLY) & flags) == 0) { 
					// Skip this if only the db is to be used.
					
					// Some not found, must have not been in local db. Repeats
					// request forcing a data refresh.
					FacebookIdentities users = new FacebookIdentities(cursor);
					ArrayList<Long> uidsNotFound = new ArrayList<Long>(uids.size() - users.size());
					for (FacebookIdentity identity : users) {
						if (!uids.contains(identity.getUid())) {
							uidsNotFound.add(identity.getUid());
						}
					}
					
					// Closes the first result before the requery, so its cursor is not left open.
					users.close();
					// Only the side effect of this call matters: with FORCE_REFRESH it refreshes
					// these uids into the provider. Its cursor is closed at once and the original
					// query is run again below.
					FacebookIdentities refreshedUsers = getIdentities(uids, INQFacebookContract.DATA_FORCE_REFRESH);
					refreshedUsers.close();

					// Repeats operation from scratch.
					cursor = getContext().getContentResolver().query(uri, null, selectionArgs,
							null, null);
					
					return new FacebookIdentities(cursor);
				}
			}
			return new FacebookIdentities(cursor);
		}
	}

	/**
	 * Shortcut to {@linkplain #getUser(long, short)} with no flags.
	 * 
	 * @param uid
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUser getUser(long uid) throws IOException, AuthenticationFailure {
		return getUser(uid, INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Gets a user. Note: the resulting user may not have all fields available.
	 * 
	 * @param uid
	 * @param flags
	 * @return a user, or null if not found and
	 *         {@link INQFacebookContract#DATA_DB_ONLY} is specified
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUser getUser(long uid, short flags) throws IOException, AuthenticationFailure {
		ArrayList<Long> uids = new ArrayList<Long>();
		uids.add(uid);
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			return new FacebookUser(FacebookWebAPI
					.getUsers(uids));
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				RefreshFacebookData.refreshUsers(getContext(), uids);
			}

			// Each branch below closes the cursor itself before returning or retrying.
			Cursor cursor = getContext().getContentResolver().query(
					UriUtils.buildQueryUserUri(uid), null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				FacebookUser user = new FacebookUser(cursor);
				cursor.close();
				return user;
			} else {
				// Not found
				if (((INQFacebookContract.DATA_FORCE_REFRESH | INQFacebookContract.DATA_DB_ONLY) & flags) != 0) { 
					// Don't refetch or do anything else
					if (cursor != null)
						cursor.close();
					return null;
				} else {
					if (cursor != null)
						cursor.close();
					// As in getIdentity, the retry carries only FORCE_REFRESH, so a second miss
					// returns null instead of recursing again.
					return getUser(uid, INQFacebookContract.DATA_FORCE_REFRESH); // Try
																					// again,
																					// forces
																					// a
																					// refresh
				}
			}
		}
	}

	/**
	 * Shortcut to {@linkplain #getUsers(ArrayList, short)} with no flags.
	 * 
	 * @param uids
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getUsers(ArrayList<Long> uids)
			throws IOException, AuthenticationFailure {
		return getUsers(uids, INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Gets users. Note: the resulting users may not have all fields available.
	 * 
	 * @param uids
	 * @param flags
	 * @return a cursor of users. The returned cursor does not guarantee that
	 *         only found users will be returned. If the flag
	 *         {@link INQFacebookContract#DATA_DB_ONLY} is specified, some given
	 *         users may not have correlated a resultant user in the cursor.
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getUsers(ArrayList<Long> uids, short flags)
			throws IOException, AuthenticationFailure {

		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			return new FacebookUsers(FacebookWebAPI
					.getUsers(uids));
		} else {
			// Fetches current local data, if nothing then they fetch from
			// server.
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				if ((INQFacebookContract.DATA_DB_ONLY & flags) == 0) {
					RefreshFacebookData.refreshUsers(getContext(), uids);
				}
			}

			Uri uri = UriUtils.buildUsersUri();

			// FIXME: Why is this wrong!!!? Should be using a selectionArg and a selection for query.
			String selectionArgs = uids == null || uids.isEmpty() ? ""
					: TextUtils.join(",", uids);

			// Starts with local data.
			Cursor cursor = getContext().getContentResolver().query(uri, null, selectionArgs,
					null, null);

			// Same count check as getIdentities. A null cursor or null uids only leads to a
			// refetch when uids is non-null and no FORCE_REFRESH or DB_ONLY flag is set.
			if (cursor == null || uids == null || cursor.getCount() != uids.size()) {
				if (uids != null && ((INQFacebookContract.DATA_FORCE_REFRESH | INQFacebookContract.DATA_DB_ONLY) & flags) == 0) { 
					// Skip this if only the db is to be used.
					
					// Some not found, must have not been in local db. Repeats
					// request forcing a data refresh.
					FacebookUsers users = new FacebookUsers(cursor);
					ArrayList<Long> uidsNotFound = new ArrayList<Long>(uids.size() - users.size());
					for (FacebookUser user : users) {
						if (!uids.contains(user.getUid())) {
							uidsNotFound.add(user.getUid());
						}
					}
					
					users.close();
					FacebookUsers refreshedUsers = getUsers(uids, INQFacebookContract.DATA_FORCE_REFRESH);
					refreshedUsers.close();

					// Repeats operation from scratch.
					cursor = getContext().getContentResolver().query(uri, null, selectionArgs,
							null, null);
					
					return new FacebookUsers(cursor);
				}
			}
			return new FacebookUsers(cursor);
		}
	}

	/**
	 * Equivalent to calling {@linkplain #getFriends(short)} with no flags.
	 * 
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends() throws IOException, AuthenticationFailure {
		return getFriends(INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Equivalent to calling {@linkplain #getFriends(String, short)} with no
	 * selection.
	 * 
	 * @param flags
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends(short flags) throws IOException, AuthenticationFailure {
		return getFriends(null, flags);
	}

	/**
	 * Equivalent to calling {@linkplain #getFriends(String, short)} with
	 * DATA_NO_FLAGS.
	 * 
	 * @param selection
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends(String selection) throws IOException, AuthenticationFailure {
		return getFriends(selection,
				INQFacebookContract.DATA_NO_FLAGS);
	}
	
	/**
	 * Equivalent to calling {@linkplain #getFriends(String[], String, short)} with
	 * DATA_NO_FLAGS and no selection.
	 * 
	 * @param projection
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends(String[] projection) throws IOException, AuthenticationFailure {
		return getFriends(projection, null,
				INQFacebookContract.DATA_NO_FLAGS);
	}
	
	/**
	 * Equivalent to calling {@linkplain #getFriends(String[], String, short)} with
	 * DATA_NO_FLAGS.
	 * 
	 * @param projection
	 * @param selection
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends(String[] projection, String selection) throws IOException, AuthenticationFailure {
		return getFriends(projection, selection,
				INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Equivalent to calling {@linkplain #getFriends(String[], String, short)} with null projection.
	 * 
	 * @param selection
	 * @param flags
	 * @return
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends(String selection, short flags)
			throws IOException, AuthenticationFailure {
		return getFriends(null, selection, flags);
	}

	/**
	 * Retrieves the user's friends, downloading any unavailable information.
	 * 
	 * @param projection
	 * @param selection
	 * @param flags
	 * @return a cursor of friendgs. The returned cursor <b>does</b> guarantee
	 *         that only found users will be returned. If the flag
	 *         {@link INQFacebookContract#DATA_DB_ONLY} is specified, the
	 *         resultant cursor will only include locally stored data. It is
	 *         important to call {@link FacebookUsers#close()} as soon as the
	 *         users has been read from the cursor as there is no way of knowing
	 *         when the users are no longer needed and the cursor should be
	 *         closed.
	 * @throws IOException
	 *             if the refresh fails
	 */
	public FacebookUsers getFriends(String[] projection, String selection, short flags)
			throws IOException, AuthenticationFailure {
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			try {
				return new FacebookUsers(FacebookWebAPI
						.getFriends(projection));
			} catch (JSONException e) {
				Log.e(TAG,"JSON exception");
				Log.d(TAG,e.getMessage(),e);
			}
		} else {

			// A stored time of 0 counts as never fetched, so the first call refreshes the whole
			// friends list even without FORCE_REFRESH. DB_ONLY always suppresses the refresh.
			long lastFetch = OperationExecutionTimes.getOperationExecutionTime(
					getContext(), "getFriends");
			// Fetches current local data, if nothing then they fetch from
			// server.
			if ((lastFetch == 0 || (INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0)
					&& (INQFacebookContract.DATA_DB_ONLY & flags) == 0) {
				RefreshFacebookData.refreshFriends(getContext());
				// The time is recorded only after refreshFriends returns. If the refresh throws,
				// it is not recorded and the next call tries again.
				OperationExecutionTimes.setOperationExecutionTime(getContext(),
						"getFriends");
			} else if ((INQFacebookContract.DATA_DB_ONLY & flags) == 0
					&& OperationExecutionTimes.getOperationExecutionTime(
							getContext(), "getFriends") != 0) {

				// TODO: This is assuming that since we've previously fetched
				// the full friends list, we also refreshed all the users.. if
				// this
				// assumption ever changes, then may need to rethink this. Also
				// limitation of RefreshFacebookData.refreshFriends forces to
				// check if there are users that actually need to be refreshed

				JSONCursor friendCursor = (JSONCursor) CursorUtils
						.initialize(FacebookWebAPI.getFriendsIds());
				if (friendCursor != null) {
					int uid2ColumnIndex = friendCursor.getColumnIndex("uid2");
					List<Long> uids = new ArrayList<Long>();
					// The do/while reads the current row before moving on, so it relies on a
					// non-null cursor already being placed on a row.
					do {
						uids.add(friendCursor.getLong(uid2ColumnIndex));
					} while (friendCursor.moveToNext());
					friendCursor.close();
					
					Uri.Builder usersUriBuilder = new Uri.Builder();
					usersUriBuilder.scheme(ContentResolver.SCHEME_CONTENT)
							.authority("com.tellerix.android.facebook.provider")
							.path("users/");
					Cursor userCursor = CursorUtils
							.initialize(getContext().getContentResolver().query(usersUriBuilder.build(), null, 
									TextUtils.join(",", uids),
							null, null));

					if (userCursor != null) {
						int uidColumnIndex = userCursor.getColumnIndex("uid");
						do {
							// getLong returns a primitive long, which cannot narrow to int. So
							// this resolves to List.remove(Object) and removes one matching uid by
							// value, not by index.
							uids.remove(userCursor.getLong(uidColumnIndex));
						} while (userCursor.moveToNext());
						userCursor.close();
					}

					if (!uids.isEmpty()) {
						// There are some users we don't have stored and need to
						// be
						// fetched
						RefreshFacebookData.refreshUsers(getContext(), uids);
					}
					OperationExecutionTimes.setOperationExecutionTime(
							getContext(), "getFriends");
				}
			}
			// The caller owns the returned cursor and must close it through FacebookUsers.close().
			return new FacebookUsers(getContext().getContentResolver()
					.query(UriUtils.buildFriendsUri(), projection,
							selection, null, null));
		}
		// Reached only when the NO_CACHE response failed to parse as JSON.
		return null;
	}

	/**
	 * Ensures the user's friends are found in the database.
	 */
	public void updateUserFriends() throws AuthenticationFailure {
		try {
			RefreshFacebookData.updateUserFriends(mContext);
		} catch (IOException e) {
			Log.e(TAG, "IOException while updating friends list", e);
		}
	}

	/**
	 * Refreshes the user's friends list.
	 */
	public void refreshUserFriends() throws AuthenticationFailure {
		RefreshFacebookData.refreshFriends(mContext);
	}

	/**
	 * Gets all friend IDs from the server.
	 * 
	 * @return the list of friend IDs, otherwise empty and never null
	 */
	public ArrayList<Long> getAllValidFriendsIds() throws IOException, AuthenticationFailure{
		// Always asks the server, never the local store. Returns an empty list, never null.
		Cursor friendsIdsCursor = CursorUtils
				.initialize(FacebookWebAPI.getFriendsIds());
		if (friendsIdsCursor != null && friendsIdsCursor.moveToFirst()) {
			ArrayList<Long> all = new ArrayList<Long>(friendsIdsCursor
					.getCount());
			do {
				all
						.add(friendsIdsCursor.getLong(friendsIdsCursor
								.getColumnIndex("uid2")));
			} while (friendsIdsCursor.moveToNext());
			friendsIdsCursor.close();
			return all;
		} else {
			if (friendsIdsCursor != null) {
				friendsIdsCursor.close();
			}
			return new ArrayList<Long>();
		}
	}

	/**
	 * Gets the user's current selected favorite friends, sets them if not already set.
	 * 
	 * @return list of favorite friends
	 * @throws IOException
	 */
	public ArrayList<Long> getFavoriteFriendsIds() throws IOException, AuthenticationFailure {
		// Defaults to at most 5 favorites.
		return getFavoriteFriendsIds(5, INQFacebookContract.DATA_NO_FLAGS);
	}

	/**
	 * Gets the user's current selected favorite friends and allows additional flags. Note that by the default it will set the favorite friends for the
	 * user. If this is not the desired behavior then use {@link INQFacebookContract#DATA_FORCE_REFRESH} and then {@link #setFavoriteFriends(Context, List)}
	 * later to update the favorites.
	 * 
	 * @param flags
	 * @return list of favorite friends
	 * @throws IOException
	 */
	public ArrayList<Long> getFavoriteFriendsIds(short flags) throws IOException, AuthenticationFailure {
		return getFavoriteFriendsIds(5, flags);
	}

	/**
	 * Gets the user's current selected favorite friends and allows additional flags. Note that by the default it will set the favorite friends for the
	 * user. If this is not the desired behavior then use {@link INQFacebookContract#DATA_FORCE_REFRESH} and then {@link #setFavoriteFriends(Context, List)}
	 * later to update the favorites.
	 * 
	 * @param maxcount
	 * @param flags
	 * @return list of favorite friends
	 * @throws IOException
	 */
	public ArrayList<Long> getFavoriteFriendsIds(int maxcount, short flags)
			throws IOException, AuthenticationFailure {
		// Make sure we have a valid uid
		validateCurrentUserID();

		Uri favoritesUri = UriUtils.buildFavoriteFriendsUri();
		Cursor favFriendsIdsCursor = getContext().getContentResolver().query(favoritesUri, null, null, null, null);
		// No stored favorites, or FORCE_REFRESH, recomputes favorites from the top friends.
		// FORCE_REFRESH therefore overwrites favorites the user chose.
		if (favFriendsIdsCursor == null
				|| favFriendsIdsCursor.getCount() == 0
				|| (INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) { // No favorites are set, so set them up.
			// TODO This uses RefreshFacebookData as a local function, but it
			// should be extracted to something more generic or its implementation
			// should be moved to here (PITA)
			RefreshFacebookData refresh = new RefreshFacebookData();

			refresh.setTopFriendsAsFavorites(getContext(), maxcount);

			if (favFriendsIdsCursor != null) {
				favFriendsIdsCursor.close();
			}
			// The stale cursor is closed above, before favorites are queried again.
			favFriendsIdsCursor = getContext().getContentResolver().query(favoritesUri, null, null, null, null);
		}

		if (favFriendsIdsCursor != null && favFriendsIdsCursor.moveToFirst()) {
			ArrayList<Long> all = new ArrayList<Long>(favFriendsIdsCursor
					.getCount());
			do {
				all.add(favFriendsIdsCursor.getLong(favFriendsIdsCursor
						.getColumnIndex("uid")));
			} while (favFriendsIdsCursor.moveToNext());
			favFriendsIdsCursor.close();
			return all;
		} else {
			if (favFriendsIdsCursor != null) {
				favFriendsIdsCursor.close();
			}
			return new ArrayList<Long>();
		}
	}

	/**
	 * Sets the user's favorite friend's. Friend Ids can be obtained from
	 * {@link #getAllValidFriendsIds()} or
	 * {@link #getFriends(String, short)}.
	 * <p>
	 * To explicitly clear the favorites to the default use:<br>
	 * <code>setFavoriteFriends(context, FacebookLib.getFavoriteFriendsIds(Short.valueOf(INQFacebookContract.DATA_FORCE_REFRESH)));</code>
	 * <p>
	 * Note that this will not validate the IDs passed in, so ensure the user's id is valid and an id of a user's friend is passed in. 
	 * 
	 * @param context
	 * @param friendIds
	 */
	public static void setFavoriteFriends(Context context, final List<Long> friendIds) {
		Uri favoritesUri = UriUtils.buildFavoriteFriendsUri();

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// All favorites are deleted first, then the new ids are inserted in list order, in one
		// applyBatch call. An empty list clears the favorites; a null list throws
		// NullPointerException.
		ops.add(ContentProviderOperation.newDelete(favoritesUri).build());
		for (Long id : friendIds) {
			ContentValues cv = new ContentValues();
			cv.put("uid", id);

			ops.add(ContentProviderOperation.newInsert(favoritesUri)
					.withValues(cv)
					.build());
		}

		try {
			context.getContentResolver().applyBatch(
					"com.tellerix.android.facebook.provider", ops);
		} catch (RemoteException e) {
			// Batch failures are only logged, and the caller gets no signal.
			Log.d(TAG, e.getMessage());
		} catch (OperationApplicationException e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * 
	 * @param pageId
	 * @return
	 * @throws IOException
	 *             only if fetching from server
	 */
	public FacebookPosts getLatestPosts(long pageId)
	throws IOException, AuthenticationFailure {
		return getLatestPosts(
				INQFacebookContract.DATA_NO_FLAGS, pageId);
	}

	/**
	 * 
	 * @param flags
	 * @param pageId
	 * @return
	 * @throws IOException
	 *             only if fetching from server
	 */
	public FacebookPosts getLatestPosts(short flags, long pageId)
	throws IOException, AuthenticationFailure {
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {

			JSONCursor posts;
			try {
				// The NO_CACHE fetch always passes the fixed arguments 0 and 15, whatever the
				// flags.
				posts = FacebookWebAPI.getLatestPosts(pageId,0, 15);
			} catch (JSONException e) {
				Log.e(TAG,"JSON exception",e);
				return null;
			}
			
			return new FacebookPosts(posts);
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				// TODO This uses RefreshFacebookData as a local function, but it
				// should be extracted to something more generic or its implementation
				// should be moved to here (PITA)
				RefreshFacebookData refresh = new RefreshFacebookData();
				
				refresh.refreshPosts(getContext(), pageId);
			}
			Cursor cursor = getContext()
					.getContentResolver().query(
							UriUtils.buildLatestPostUri(pageId), // Latest
																	// posts
							null,
							null, null, null);

			return new FacebookPosts(cursor);
		}
	}

	public FacebookUsers getLatestUpdatedFriends() {
		Cursor c = mContext.getContentResolver().query(
				UriUtils.buildLatestUpdatedFriends(), null, null,
				null, null);
		return new FacebookUsers(c);
	}

	public FacebookNotifications getLatestNotifications(short flags,
			long updatedTime, int limit) throws IOException, AuthenticationFailure {

		JSONCursor notifications;
		try {
			notifications = FacebookWebAPI.getLatestNotifications(
				updatedTime, limit);
		} catch (JSONException e) {
			Log.e(TAG,"JSONException",e);
			return null;
		}

		return new FacebookNotifications(notifications);
	}

	public FacebookBirthdays getBirthdays() {
		Cursor c = mContext.getContentResolver().query(
				UriUtils.buildBirthdays(), null, null, null, null);
		return new FacebookBirthdays(c);
	}

	private Cursor getFriendsIdsCursor() {
		return mContext.getContentResolver().query(UriUtils.buildFriendUri(),
				null, null, null, null);
	}

	/**
	 * Null only when the provider gives no cursor. An empty cursor gives an empty list, because
	 * isAfterLast is true right after a failed moveToFirst.
	 */
	public List<Long> getFriendsIds() {
		Cursor cursor = getFriendsIdsCursor();
		
		if (cursor == null) {
			return null;
		} else {
			List<Long> list = new LinkedList<Long>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				list.add(cursor.getLong(cursor.getColumnIndex("uid2")));
			}
			cursor.close();
			return list;
		}
	}

	public FacebookEvents getEvents() {
		return new FacebookEvents(mContext.getContentResolver().query(
				UriUtils.buildEventsUri(), null, null, null, null));
	}

	public FacebookEvent getEvent(long event) {
		Cursor cursor = mContext.getContentResolver().query(
				UriUtils.buildEventsUri(Long.valueOf(event)), null, null, null, null);
		FacebookEvent eventData = null;
		if (cursor != null && cursor.moveToFirst()) {
			eventData = new FacebookEvent(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return eventData;
	}

	/**
	 * -1 when no current user is stored.
	 */
	public long getCurrentUserIdFromCache() {
		long currentUserId = -1;
		Cursor c = mContext.getContentResolver().query(
				UriUtils.buildCurrentUser(), null, null, null, null);

		if (c != null && c.moveToFirst()) {
			currentUserId = c.getLong(c.getColumnIndex("uid"));
		}

		if (c != null) {
			c.close();
		}
		return currentUserId;
	}

	public long getCurrentUserId() throws AuthenticationFailure {
		validateCurrentUserID();
		return getCurrentUserIdFromCache();
	}

	public Pair<Long, String> getCurrentUserInfo() throws AuthenticationFailure {
		validateCurrentUserID();

		Pair<Long, String> userInfo = null;
		Cursor c = mContext.getContentResolver().query(
				UriUtils.buildCurrentUser(), null, null, null, null);
		if (c != null && c.moveToFirst()) {
			userInfo = new Pair<Long, String>(c.getLong(c
					.getColumnIndex("uid")), c.getString(c
					.getColumnIndex("username")));
		}
		if (c != null) {
			c.close();
		}

		return userInfo;
	}

	public void postRsvpStatusAsync(Long eventId, FBEventRSVPStatus newStatus,
			final OnRefreshListener listener) {
		PostRSVPStatusTask fbTask = new PostRSVPStatusTask(mContext, eventId,
				newStatus, listener);
		fbTask.execute((Long) 0L);
	}

	public void postStatusAsync(String status, final OnRefreshListener listener) {
		PostStatusTask fbTask = new PostStatusTask(status, listener);
		fbTask.execute((Long) 0L);
	}

	/**
	 * Posts synchronously on the calling thread; postRsvpStatusAsync runs the same kind of work in
	 * a task.
	 */
	public void postRsvpStatus(Long eventId, FBEventRSVPStatus newStatus) {
		PostFacebookData.postRsvpStatus(eventId, newStatus);
	}

	

	/*
	 * Returns latest limit number of FB posts in each of the sources in given
	 * list with no time limit.
	 */
	public FacebookPosts getLatestPosts(List<Long> sourceIds, short flags, int limit) throws IOException, AuthenticationFailure {
		FacebookPosts retval = null;
		if (sourceIds == null) {
			throw new IllegalArgumentException("sourceIds can not be null");
		}
		// Only the NO_CACHE path uses limit. The stored-posts query below covers every row served
		// for post/latest/all; sourceIds only steer the refresh.
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			long queryLimit = limit;
			JSONCursor posts;
			try {
				posts = FacebookWebAPI.getLatestPost(sourceIds, null, queryLimit);
			} catch (JSONException e) {
				Log.e(TAG,"JSONException");
				Log.d(TAG,e.getMessage(),e);
				return retval;
			}

			retval = new FacebookPosts(posts);
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				RefreshFacebookData refresh = new RefreshFacebookData();
				
				try {
					refresh.refreshPostsInChunks(getContext(), sourceIds);
				} catch (JSONException e) {
					// A JSON error during the refresh is logged, and the stored posts are still
					// returned.
					Log.e(TAG,"Error while processing posts",e);
				}
			}

			
			// TODO Discuss with others in group on whether or not this should
			// limit with each id a max of 5 posts.
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(ContentResolver.SCHEME_CONTENT);
			builder.authority("com.tellerix.android.facebook.provider");
			builder.path("post/latest/all");
			Cursor cursor = getContext().getContentResolver().query(builder.build(), null,
							null, null, null);

			retval = new FacebookPosts(cursor);
		}

		return retval;
	}

	public FacebookPosts getPostsSince(List<Long> sourceIds, long since,
			int limit, short flags) throws IOException, AuthenticationFailure {
		Map<Long, Long> sinceMap = new HashMap<Long, Long>();
		FacebookPosts retval = null;
		// An empty list returns null; a null list throws NullPointerException here.
		if (sourceIds.isEmpty()) {
			Log.d(TAG, "getPostsSince, at least one source id required.");
		} else {
			for (long id : sourceIds) {
				// Every source gets the same since value.
				sinceMap.put(id, since);
			}
			if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
				JSONCursor posts;
				long queryLimit = limit;
				try {
					posts = FacebookWebAPI.getLatestPost(sourceIds, sinceMap, queryLimit);
				} catch (JSONException e) {
					Log.e(TAG,"JSONException",e);
					return null;
				}
				retval = new FacebookPosts(posts);
			} else {
				if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
					// TODO This uses RefreshFacebookData as a local function, but it
					// should be extracted to something more generic or its implementation
					// should be moved to here (PITA)
					RefreshFacebookData refresh = new RefreshFacebookData();
					try {
						// Unlike getLatestPosts, a JSON error during this refresh returns null
						// instead of stored data.
						refresh.refreshPosts(mContext, sourceIds, since, limit);
					} catch (JSONException e) {
						Log.e(TAG,"JSONException",e);
						return null;
					}
				}

				Uri.Builder builder = new Uri.Builder();
				builder.scheme(ContentResolver.SCHEME_CONTENT);
				builder.authority("com.tellerix.android.facebook.provider");
				builder.path("post/latest");
				// limit, since and the comma-joined source ids travel as URI query parameters, not
				// as a selection.
				builder.appendQueryParameter("limit", Long.toString(limit));
				builder.appendQueryParameter("since", Long.toString(since));
				builder.appendQueryParameter("source_id", TextUtils.join(",", sourceIds));
				Cursor cursor = getContext().getContentResolver().query(builder.build(), null,
								null, null, null);
				retval = new FacebookPosts(cursor);
			}
		}

		return retval;
	}
	
	/**
	 * Returns null when no cursor is available, on either path.
	 */
	public FacebookAlbums getAlbums(long uid, short flags) {
		FacebookAlbums albums = null;
		Log.v(TAG,"Getting user's albums; userId:["+uid+"], flags:["+flags+"]");
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			JSONCursor albumCur = FacebookWebAPI.getAlbums(uid);
			if (albumCur != null) {
				albums = new FacebookAlbums(albumCur);
			}
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				RefreshFacebookData refresh = new RefreshFacebookData();
				refresh.refreshAlbums(mContext, uid);
			}

			Uri.Builder builder = new Uri.Builder();
			builder.scheme(ContentResolver.SCHEME_CONTENT);
			builder.authority("com.tellerix.android.facebook.provider");
			builder.path("albums/");
			builder.appendQueryParameter("owner", String.valueOf(uid));
			Cursor albumCur = mContext.getContentResolver().query(builder.build(),
					null, null, null, null);
			if (albumCur != null) {
				albums = new FacebookAlbums(albumCur);
			}
		}
		return albums;
	}
	
	public FacebookAlbum getAlbum(String albumId) {
		// Defaults to NO_CACHE, the only flag that fetches anything here; any flags without it
		// give null.
		return getAlbum(albumId,INQFacebookContract.DATA_NO_CACHE);
	}
	
	public FacebookAlbum getAlbum(String albumId, short flags) {
		FacebookAlbum album = null;
		Log.v(TAG,"Getting album; albumId:["+albumId+"], flags:["+flags+"]");
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			JSONCursor albumCur = FacebookWebAPI.getAlbum(albumId);
			if (albumCur != null && albumCur.getCount() > 0) {
				album = new FacebookAlbum(albumCur);
			}
		}
		return album;
	}
	
	public JSONObject postToWall(long uid, String message) {
		Log.v(TAG,"Posting on user's wall; userId:["+uid+"], message:["+message+"]");
		return FacebookWebAPI.postToWall(uid, message);
	}

	public int getCheckinCountSince(long timeStamp) throws IOException, AuthenticationFailure {
		return FacebookWebAPI.getCheckinCountSince(timeStamp);
	}

	/**
	 * Gets the user's latest checkin.
	 * 
	 * @throws IOException
	 */
	public FacebookCheckin getLatestCheckin() throws IOException, AuthenticationFailure {
		return FacebookWebAPI.getLatestCheckin();
	}

	private Uri getBitmapUri(String filePath) {
		Uri.Builder builder = new Uri.Builder();

		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path(filePath);
		return builder.build();
	}

	// Decodes bitmaps from disk at the default density
	private static final Options BITMAP_DECODE_OPTIONS = new Options() { { inDensity = DisplayMetrics.DENSITY_DEFAULT; } };
	
	/**
	 * Signals a bitmap could not be accessed for some reason.
	 *
	 */
	public static class BitmapAccessException extends Exception {
		private static final long serialVersionUID = 1546849396707935312L;

		/**
		 * Constructs an instance with the given message
		 * @param message
		 */
		public BitmapAccessException(String message) {
			super(message);
		}
	}
	
	/**
	 * Returns null when the file is missing, the descriptor is invalid, decoding runs out of
	 * memory, or decoding fails while the download lock is held. It throws for an empty file, or
	 * for an undecodable file when no lock is held.
	 */
	private Bitmap getBitmapFromDisk(Uri bitmapUri) throws BitmapAccessException {
		ParcelFileDescriptor parcelFileDescriptor = null;
		Bitmap bitmap = null;
        try {
            parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(bitmapUri, "r");
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor().valid())
            {
        		// The lock state is read before decoding. A decode failure while another holder
        		// owns the download lock is then treated as a download still in progress, not an
        		// error.
        		boolean alreadyLocked = (DownloadLockManager.query(mContext, bitmapUri) == DownloadLockManager.LockStatus.ALREADY_LOCKED);
        		if (parcelFileDescriptor.getStatSize() > 0) {
					bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, BITMAP_DECODE_OPTIONS);
					
					if (bitmap == null && !alreadyLocked) { // Someone else has the bitmap, no worries
						throw(new BitmapAccessException("Unable to decode " + bitmapUri.toString() + " of size " + parcelFileDescriptor.getStatSize()));
					}
        		} else {
        			// An empty file throws whether or not a download lock is held.
        			throw(new BitmapAccessException("Invalid file descriptor for  " + bitmapUri.toString() + " of size " + parcelFileDescriptor.getStatSize()));
        		}
            }
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFound: " + bitmapUri.toString());
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError: ",e);
		} finally {
			// The descriptor is closed on every path. A failure to close is ignored so that it
			// cannot hide the result.
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {}
			}
		}
		return bitmap;
	}

	public static interface BitmapDownloadCallback {
		static final int RESULT_OK = 0;
		static final int RESULT_UNKNOWN = 1;
		void onSuccess(Bitmap bitmap);
		void onFailure(int reason);
	}
	
	/**
	 * One unbounded cached pool is shared by all instances; each concurrent request may start a
	 * new thread.
	 */
	private static Executor sBitmapExecutor = Executors.newCachedThreadPool();
	
	public Future<Bitmap> getBitmapAsync(final String filePath, final String url, final ContentObserver bitmapLoaded) {
		return getBitmapAsync(filePath, url, bitmapLoaded, -1);
	}
	
	/**
	 * Gets the requested bitmap asynchronously. The callback is registered with an asynchronous handler.
	 * The callback is an interface designed to be implemented on the UI thread.
	 * 
	 * @param filePath
	 * @param url
	 * @param handler
	 */
	public Future<Bitmap> getBitmapAsync(final String filePath, final String url, final BitmapDownloadCallback handler) {
		return getBitmapAsync(filePath, url, handler, -1);
	}

	public Future<Bitmap> getBitmapAsync(final String filePath, final String url, final ContentObserver bitmapLoaded, final long maxFileSize) {
		return getBitmapAsync(filePath, url, new BitmapDownloadCallback() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				// Success and failure both call onChange(true), so the observer cannot tell them
				// apart and has to read the bitmap again to find out.
				bitmapLoaded.onChange(true);
			}
			@Override
			public void onFailure(int reason) {
				bitmapLoaded.onChange(true);				
			}
		}, maxFileSize);
	}
	
	/**
	 * Reads from disk first. Only a null result starts a download followed by a second disk read.
	 * If the first read throws, no download is tried, and the exception reaches done() as an
	 * ExecutionException.
	 */
	public Future<Bitmap> getBitmapAsync(final String filePath, final String url, final BitmapDownloadCallback handler, final long maxFileSize) {
        final Uri bitmapUri = getBitmapUri(filePath);
        FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {

			@Override
			public Bitmap call() throws BitmapAccessException {
				 // Attempt to access first
	            Bitmap bitmap = getBitmapFromDisk(bitmapUri);
	            if (bitmap == null) {
	                if (!RefreshFacebookData.downloadBitmap(mContext, url, filePath, maxFileSize)) {
	                	Log.e(TAG,"downloadBitmap failed");
	                    // FIXME: Register an onError event?
	                }
	                else
	                {
	                	Bitmap test = null;
	                	try {
							// A failure on the read after download is ignored; the bitmap stays
							// null and is reported through onFailure.
							test = getBitmapFromDisk(bitmapUri);
						} catch (BitmapAccessException e) {
							// NOP
						}
	                	
	                	if (test == null)
	                	{
	                		Log.e(TAG, "Bitmap not cached after download");
	                	}
	                	else
	                	{
	                		bitmap = test;
	                	}
	                }
	            }
	            
	            return bitmap;
			}
        	
        }) {
        	// FutureTask calls done() on the thread that completes or cancels the task, here an
        	// executor thread. So handler callbacks do not run on the UI thread unless the handler
        	// posts to it.
        	protected void done() {
        		try {
					Bitmap b = this.get();
					if (b != null) {
						handler.onSuccess(b);
						return;
					}
				} catch (InterruptedException e) {
					Log.e(TAG,"InterruptedException",e);
				} catch (ExecutionException e) {
					Log.e(TAG,"ExecutionException",e);
				} catch (CancellationException e) {
					Log.e(TAG,"CancellationException",e);
				}
				// Every failure, including a null bitmap without an exception, is reported as
				// RESULT_UNKNOWN.
				handler.onFailure(BitmapDownloadCallback.RESULT_UNKNOWN);
        	}
        };
        
        sBitmapExecutor.execute(future);
        
        return future;
	}
	
	/**
	 * Gets the requested bitmap synchronously. It is encouraged for a caller to provide a download URL and wait on the
	 * image downloading to save three otherwise separate API calls.
	 * Be careful with much of this as the download can be time consuming in preventing execution after the call and failure to use the returned bitmap can lead to popular
	 * Android Not Responding dialogs (ANRs).
	 * 
	 * @param filePath Path to the requested file
	 * @param url If provided then the image will be downloaded if not already present.
	 * @param waitOnDownload If there is a downloadUrl and this is set then this call will block until the bitmap is downloaded then returned.
	 * 				This should only be set when an image <b>must</b> be available for your code path. If it is set to true be careful of ANRs.
	 * @return the bitmap associated to the bitmap
	 */
	public Bitmap getBitmapSync(String filePath, String downloadUrl, boolean waitOnDownload) {
		// A maxFileSize of -1 means no size limit.
		return getBitmapSync(filePath, downloadUrl, waitOnDownload, -1);
	}
	
	/**
	 * Gets the requested bitmap synchronously. It is encouraged for a caller to provide a download URL and wait on the
	 * image downloading to save three otherwise separate API calls.
	 * Be careful with much of this as the download can be time consuming in preventing execution after the call and failure to use the returned bitmap can lead to popular
	 * Android Not Responding dialogs (ANRs).
	 * 
	 * @param filePath Path to the requested file
	 * @param url If provided then the image will be downloaded if not already present.
	 * @param waitOnDownload If there is a downloadUrl and this is set then this call will block until the bitmap is downloaded then returned.
	 * 				This should only be set when an image <b>must</b> be available for your code path. If it is set to true be careful of ANRs.
	 * @param maxFileSize If the file is larger than this then the thread will terminate gracefully. -1 to ignore this.
	 * @return the bitmap associated to the bitmap
	 */
	public Bitmap getBitmapSync(String filePath, String downloadUrl, boolean waitOnDownload, long maxFileSize) {
        Bitmap bitmap = null;
        
		// Without waiting, only the local file is read; no download is started even when
		// downloadUrl is given.
		if (!waitOnDownload) {
			try {
				bitmap = getBitmapFromDisk(getBitmapUri(filePath));
			} catch (BitmapAccessException e) {
				Log.d(TAG, "getBitmapSync() = The file failed to download");
			}
		}
		else
		{
			try {
				Future<Bitmap> future = getBitmapAsync(filePath, downloadUrl, new BitmapDownloadCallback() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						// NOP
					}
					@Override
					public void onFailure(int error) {
						Log.d(TAG, "getBitmapSync() = Async download failure " + error);
					}
				});
				if (waitOnDownload) {
					// Blocks the calling thread with no timeout until the download and decode
					// finish.
					bitmap = future.get();
					return bitmap;
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException", e);
			} catch (ExecutionException e) {
				Log.e(TAG, "ExecutionException", e);
			}
			Log.d(TAG, "getBitmapSync() = null");
		}
		
		return bitmap;
	}

	/**
	 * Gets the requested bitmap. It is encouraged for a caller to provide a download URL and wait on the
	 * image downloading to save three otherwise separate API calls.
	 * This will start a new thread and return successfully unless a chiefException arises.
	 * 
	 * @param filePath Path to the requested file
	 * @param url If provided then the image will be downloaded if not already present.
	 * @param handler If the image is being downloaded and the observer is set then this call will return null but notify the observer on success
	 * @return the bitmap associated to the bitmap, otherwise null
	 */
	public Bitmap getBitmap(String filePath, final String url,
			final ContentObserver bitmapLoaded) {
		// Compose building blocks.
		Bitmap bitmap = null;
		// An empty or null url returns null without even reading the local file.
		if (!TextUtils.isEmpty(url)) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(ContentResolver.SCHEME_CONTENT);
			builder.authority("com.tellerix.android.facebook.provider");
			builder.path(filePath);
			ParcelFileDescriptor parcelFileDescriptor;
			try {
				// Tries to get file descriptor.
				parcelFileDescriptor = mContext.getContentResolver()
						.openFileDescriptor(builder.build(), "r");
				if (parcelFileDescriptor != null) {
					if (parcelFileDescriptor.getStatSize() > 0) {
						bitmap = BitmapFactory.decodeFileDescriptor(
								parcelFileDescriptor.getFileDescriptor(),null,BITMAP_DECODE_OPTIONS);
						parcelFileDescriptor.close();
					} else {
						// TODO: shouldn't happen, but is still timeout prone, 
						// need to handle this in others
						if (bitmapLoaded != null) {
							// If the data isn't pre fetched then register a
							// listener
							mContext.getContentResolver().registerContentObserver(builder.build(),
									false, bitmapLoaded);
						} else {
							bitmap = BitmapFactory.decodeFileDescriptor(
									parcelFileDescriptor.getFileDescriptor(),null,BITMAP_DECODE_OPTIONS);
						}
						parcelFileDescriptor.close();
					}
				} else {
					Log.d(TAG + "->getBitmap",
							"Got a null pointer to file descriptor.");
				}
			} catch (FileNotFoundException e) {
				// When the file does not exist yet, opening it "rw" asks the provider to create it
				// before the download writes into it.
				try {
					// Tries to create the file.
					parcelFileDescriptor = mContext.getContentResolver()
							.openFileDescriptor(builder.build(), "rw");
					if (parcelFileDescriptor != null) {
						parcelFileDescriptor.close();
					}
					// Download file.
					if (bitmapLoaded != null) {
						// The observer is registered before the download thread starts, so a
						// change notified during the download is not missed. This call returns
						// null on this path.
						mContext.getContentResolver().registerContentObserver(
								builder.build(), false, bitmapLoaded);
						new Thread() {
							public void run() {
								RefreshFacebookData.downloadBitmap(
										mContext, url, filePath);
							}
						}.start();
					} else {
						// Download file and read synchronously.
						RefreshFacebookData.downloadBitmap(mContext,
								url, filePath);
						parcelFileDescriptor = mContext.getContentResolver()
								.openFileDescriptor(builder.build(), "r");
						if (parcelFileDescriptor != null) {
							bitmap = BitmapFactory.decodeFileDescriptor(
									parcelFileDescriptor.getFileDescriptor(),null,BITMAP_DECODE_OPTIONS);
							parcelFileDescriptor.close();
						} else {
							Log.d(TAG + "->getBitmap",
									"Got a null pointer to file descriptor.");
						}
					}
				} catch (FileNotFoundException fne) {
					Log.d(TAG, fne.getMessage());
				} catch (IOException o) {
					Log.d(TAG, o.getMessage());
				}
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return bitmap;
	}

	/**
	 * Helper method. Gets an SHA1 value and returns it in Hex format
	 * 
	 * @param dataToConvert
	 *            String
	 * @return SHA1 in Hex Format
	 */
	public static String getSHA1Hex(String dataToConvert) {
		String SHA1Hex = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(dataToConvert.getBytes("UTF-8"));
			byte[] sha1hash = digest.digest();
			int i = 0;
			StringBuffer hexString = new StringBuffer();
			while (i < sha1hash.length) {
				// Masking with 0xFF turns a negative byte into 0 to 255. For example, byte -1
				// becomes 255, "ff", not the sign-extended "ffffffff".
				int b = sha1hash[i] & 0xFF;
				String toAppend = Integer.toHexString(b);
				// Pads single digits so each byte takes two characters. For example, 0x0a gives
				// "0a", so the result is always 40 hex characters.
				if (toAppend.length() == 1) {
					toAppend = "0" + toAppend;
				}
				hexString.append(toAppend);
				i++;
			}
			SHA1Hex = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Ignore and use null in it's place.
		} catch (UnsupportedEncodingException e) {
			// Ignore and use null in it's place.
		}
		// Null when SHA1 or UTF-8 is unavailable. A null input throws NullPointerException
		// instead.
		return SHA1Hex;
	}

	public void refreshCalendarAsync(final OnRefreshListener listener) {
		CalendarSynchronizerTask syncTask = new CalendarSynchronizerTask(
				listener, mContext);
		syncTask.execute(0);
	}

	public void refreshCalendar() throws IOException, AuthenticationFailure {
		RefreshFacebookData.refreshCalendar(mContext);
	}

	public void deleteUnusedCalendarDataAsync(OnRefreshListener listener) {
		DeleteUnusedDataTask deleteUnusedData = new DeleteUnusedDataTask(
				mContext, listener);
		deleteUnusedData.execute(0);
	}

	public void deleteUnusedData() {
		RefreshFacebookData.deleteUnusedCalendarData(mContext);
	}

	public static <T> void setSetting(Context context, String key, T obj) {
		Builder builder = new Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("settings/");
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		// The value is stored as its toString() text; a null obj throws NullPointerException here.
		cv.put("value", obj.toString());
		context.getContentResolver().insert(builder.build(), cv);
	}

	public static String getSetting(Context context, String key, String defaultValue) {
		Builder builder = new Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("settings/");
		// The key becomes a path segment, which appendPath encodes. setSetting instead sends the
		// key as a column value on the bare settings/ path.
		builder.appendPath(key);
		Cursor c = context.getContentResolver().query(builder.build(), null, null, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				// getString returns a String, so this resolves to String.valueOf(Object). A null
				// stored value comes back as the text "null", not as defaultValue.
				return String.valueOf(c.getString(c.getColumnIndex("value")));
			} else {
				return defaultValue; // Default
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**************************************************************
	 * Methods for news feed.
	 */	

	/**
	 * Fetches the news feed with no flags and no limit.
	 * 
	 * @return 
	 * @throws IOException
	 */
	public FacebookNewsFeed getNewsFeed() throws IOException, AuthenticationFailure {
		return getNewsFeed(INQFacebookContract.DATA_NO_FLAGS, -1);
	}

	/**
	 * Fetches the news feed.
	 * 
	 * @param flags
	 * @param limit
	 * @return
	 * @throws IOException
	 */
	public FacebookNewsFeed getNewsFeed(short flags, int limit) throws IOException, AuthenticationFailure {
		FacebookNewsFeed fbnewsFeed;
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
			fbnewsFeed = new FacebookNewsFeed(FacebookWebAPI.getNewsFeed(-1, limit));
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				RefreshFacebookData.refreshNewsFeed(getContext(), limit);
			}
			String orderBy = null;
			// The row limit is appended to the sort order. For example, limit 20 gives
			// "created_time DESC LIMIT 20". A limit of 0 or below passes no sort order and no
			// limit.
			if (limit > 0) {
				orderBy = String.format("%s DESC LIMIT " + limit, "created_time");
			}
			Cursor cursor = getContext().getContentResolver().query(
					UriUtils.buildNewsFeedUri(), null, null, null, orderBy);

			fbnewsFeed = new FacebookNewsFeed(cursor);	
		}

		return fbnewsFeed;
	}
	
	/**
	 * Refreshes the newsfeed data to local database
	 * 
	 * @throws IOException
	 * @throws AuthenticationFailure
	 */
	public void refreshNewsFeed(int limit) 
	throws IOException, AuthenticationFailure {
		RefreshFacebookData.refreshNewsFeed(mContext, limit);
	}
	
	
	/**
	 * Fetches older than oldest cached posts
	 * 
	 * @throws IOException
	 * @throws AuthenticationFailure
	 */
	public void fetchOlderPosts(int maxCount) 
	throws IOException, AuthenticationFailure {
		RefreshFacebookData.fetchOlderPosts(mContext, maxCount);
	}
	
	/**
	 * Downloads the specified posts to the local database
	 * 
	 * @throws IOException
	 * @throws AuthenticationFailure
	 */
 	public void prefetchPostsToDB(String[] postIds)
	throws IOException, AuthenticationFailure {
		RefreshFacebookData.downloadPosts(mContext, postIds);
	}
	
	/**
	 * Deletes unused newsfeed data from local database
	 */
	public void deleteUnusedNewsFeedData() {
		RefreshFacebookData.deleteUnusedNewsFeedData(mContext);
	}
	
	/**
	 * Returns the number of comments for the given post.
	 * 
	 * @param id The id of the post for which number of comments are requested.
	 */
	public int getCommentCount(String id) throws SocketException, IOException, AuthenticationFailure{
		JSONArray response = null;
		// -1 covers a null id, no response, and a response that fails to parse. The count is read
		// from the first element's comment_info.comment_count.
		int commentCount = -1; // Default ret val of invalid post ID
		if(id != null){
			response = FacebookWebAPI.getCommentCount(id);
		}
		if(response != null){
			try{
				commentCount = Integer.parseInt(response.getJSONObject(0).getJSONObject("comment_info").get("comment_count").toString());
			}catch(JSONException jex){
				Log.e(TAG, "Error parsing number of comments", jex);
				jex.printStackTrace();
			}
		}
		return commentCount;
	}
	
	
	/**
	 * This functions returns a cursor to the comments on the given post.
	 * The returned comments are filtered based on timeafter and timeBefore and the number of such filtered comments
	 * returned is limited to a certain number.
	 * 
	 * @param id The post id for which the comments are to be fetched
	 * @param timeAfter The time-stamp after which the comments of the post should be fetched.
	 * @param timeBefore The time-stamp before which the comments of the post should be fetched.
	 * @param commentsLimit The max number of comments that are fetched.
	 */
	public FacebookComments getComments(String id, long timeAfter, long timeBefore, int commentsLimit) 
			throws SocketException, IOException, AuthenticationFailure{
		return getComments(id,timeAfter,timeBefore,commentsLimit,INQFacebookContract.DATA_NO_FLAGS);
	}
	
	/**
	 * This functions returns a cursor to the comments on the given post.
	 * The returned comments are filtered based on timeafter and timeBefore and the number of such filtered comments
	 * returned is limited to a certain number.
	 * 
	 * @param id The post id for which the comments are to be fetched
	 * @param timeAfter The time-stamp after which the comments of the post should be fetched.
	 * @param timeBefore The time-stamp before which the comments of the post should be fetched.
	 * @param commentsLimit The max number of comments that are fetched.
	 * @param flags
	 */
	public FacebookComments getComments(String id, long timeAfter,
			long timeBefore, int commentsLimit, short flags)
	throws IOException, AuthenticationFailure {
		FacebookComments comments;
		if ((INQFacebookContract.DATA_NO_CACHE & flags) > 0) {
		 	comments = new FacebookComments(FacebookWebAPI.getComments(
		 			id, timeAfter, timeBefore, commentsLimit));
		} else {
			if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
				if ((INQFacebookContract.DATA_DB_ONLY & flags) == 0)
					RefreshFacebookData.refreshComments(getContext(), id,
						timeAfter, timeBefore, commentsLimit);
			}
			comments = getCachedComments(id, timeAfter, timeBefore,
					commentsLimit);
		}
		return comments;
	}

	private FacebookComments getCachedComments(String id, long timeAfter, long timeBefore,
			int commentsLimit) throws IOException {
		// The comment limit goes into the URI rather than the query, and the rows are sorted
		// newest first.
		Uri uri = UriUtils.buildCommentsUri(commentsLimit);
		String[] projection = null;
		String selection = "";
		List<String> selectionArg = new ArrayList<String>();
		String sortOrder = null;
		if(id != null){
			selection += "post_id = ? ";
			selectionArg.add(id);
		}
		// Each bound is added only when it is 0 or more, with " AND " between clauses. For
		// example, id "p", timeAfter 100 and timeBefore -1 give "post_id = ?  AND time > ? " with
		// args ["p", "100"]. Both bounds are exclusive.
		if(timeAfter > -1){
			selection += !TextUtils.isEmpty(selection) ? " AND "  : "";
			selection += "time > ? ";
			selectionArg.add(String.valueOf(timeAfter));
		}
		if(timeBefore > -1){
			selection += !TextUtils.isEmpty(selection) ? " AND " : "";
			selection += "time < ? ";
			selectionArg.add(String.valueOf(timeBefore));
		}
		sortOrder = "time" + " " + "DESC";
		
		String[] selectionArgs = new String[selectionArg.size()]; 
		selectionArg.toArray(selectionArgs);
		return new FacebookComments(getContext().getContentResolver().query(
				uri,projection,selection,selectionArgs,sortOrder));
	}
	/**
	 * This functions returns a cursor to the top comments on the given post.
	 * The limit on the number of comments and the offset can be set accordingly.
	 * 
	 * @param id The post id for which the comments are to be fetched
	 * @param commentsFetchLimit The max number of comments that are fetched.
	 * @param offset The position from where the comments are to be fetched.
	 */
	public FacebookComments getTopComments(String id, int commentsFetchLimit, int offset) throws SocketException, IOException, AuthenticationFailure{
		return new FacebookComments(FacebookWebAPI.getComments(id, commentsFetchLimit, offset));
	}
	
	/**
	 * This functions returns a cursor to all the comments that are posted on the given post.
	 * 
	 * @param id The post id for which the comments are to be fetched
	 * @param commentsFetchLimit The max number of comments that are fetched, negative for all of them
	 */
	public FacebookComments getAllComments(String id, int commentsFetchLimit) throws SocketException, IOException, AuthenticationFailure{
		FacebookComments cursor = null;
	    if(commentsFetchLimit < 0){
	    	cursor = new FacebookComments(FacebookWebAPI.getComments(id));
	    }
	    else{
	    	cursor = getTopComments(id, commentsFetchLimit, 0);
	    }
		return cursor;
	}
	
	/**
	 * This function posts the given string as a comment on the post having the given id
	 * @param id The post ID of the post for which the comment is posted
	 * @param commentText The comment text 
	 * @return returns the id of the comment being posted
	 */
	public String postComment(String id, String commentText) throws AuthenticationFailure{
		JSONObject response = null;
		String commentId = null;
		if(id != null && commentText != null){
			try{
				response = FacebookWebAPI.postComment(id, commentText);
				if(response != null){
					commentId = (String)response.get("id");
					// The comment is stored locally only when the server returned a non-empty id.
					if(!TextUtils.isEmpty(commentId)){
						addComment(commentId, id, commentText);
					}
				}
			}catch(JSONException jex){
				Log.e(TAG, "Error parsing JSON response", jex);
			}
			
		}
		return commentId;
	}
	
	/**
	 * This function will add the given facebook user to the ignore list
	 * in the database
	 */
	public void ignoreFacebookUser(String ignoreUid) {
		ContentValues values = new ContentValues();
		values.put("identity_uid", ignoreUid);
		getContext().getContentResolver().insert(UriUtils.buildIgnoreListUri(), values);
	}
	
	/**
	 * This function will check if the given facebook user is in the ignore list.
	 */ 
	public boolean isFacebookUserIgnored(String uid) {
		Cursor cursor = getContext().getContentResolver().query(UriUtils.buildIgnoreListUri(), null, "identity_uid" + "= ?", new String[] {uid}, null);
		if (cursor == null)
			return false;

		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * This is a private add comment function that adds the given comment to the cursor.
	 * This is to tell the cursor to display the comment without making a server fetch.
	 * 
	 * NOTE: This adds the comment text directly to the text field. A better strategy would be to break
	 * the comment text field into multiple text fields based on the data types and then extract the pieces
	 * from the database.	
	 *  
	 * @param commentId
	 * @param postId
	 * @param commentText
	 * @throws AuthenticationFailure 
	 */
	private void addComment(String commentId, String postId, String commentText) throws AuthenticationFailure{
		ContentValues values = new ContentValues();
		values.put("id", commentId);
		values.put("post_id", postId);
		// getCurrentUserId validates the current user first, which may go to the network, and
		// gives -1 when no user is cached.
		values.put("fromid", getCurrentUserId());
		values.put("text", commentText);
		// Time is stored in seconds, matching the time column used for comment queries. The new
		// comment starts with zero likes and user_likes "false".
		values.put("time", (System.currentTimeMillis()/1000L));
		values.put("likes", 0);
		values.put("user_likes", String.valueOf(Boolean.FALSE));
		getContext().getContentResolver().insert(UriUtils.buildCommentsUri(), values);
	}
	
	/**
	 * This function can make the current user the new likers of the object who's id is passed as an argument.
	 *  
	 * @param objectId
	 * @return NewsfeedNetworkOperation 
	 * @throws AuthenticationFailure 
	 */
	public  INQFacebookContract.NewsfeedNetworkOperation likeAnObject(String objectId) throws AuthenticationFailure{
		return setObjectUserLikes(objectId,true);
	}
	
	/**
	 * This function can set the current user as the new liker of the given comment or can undo the liking based on the
	 * parameter userLikes 
	 *  
	 * @param commentId
	 * @param userLikes.
	 * @return NewsfeedNetworkOperation 
	 * @throws AuthenticationFailure 
	 */
	public INQFacebookContract.NewsfeedNetworkOperation setCommentUserLikes(String commentId, boolean userLikes) throws AuthenticationFailure{
		INQFacebookContract.NewsfeedNetworkOperation retval = null;
		if(commentId != null){
			retval = setObjectUserLikes(commentId,userLikes);
			// The local comment row changes only after the server confirms the like or unlike.
			if(retval == INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_SUCCESS){
				ContentValues values = new ContentValues();
				values.put("user_likes", String.valueOf(userLikes));
				getContext().getContentResolver().update(UriUtils.buildCommentsUri(), values, "id" + " = ? ", new String[]{commentId});
			}
		}
		return retval;
	}
	
	/**
	 * This function can set the current user as the new liker of the given news feed post or can undo the liking based on the
	 * parameter userLikes 
	 *  
	 * @param postId
	 * @param userLikes.
	 * @return NewsfeedNetworkOperation 
	 * @throws AuthenticationFailure 
	 */
	public INQFacebookContract.NewsfeedNetworkOperation setNewsfeedPageUserLikes(String postId, boolean userLikes) throws AuthenticationFailure{
		INQFacebookContract.NewsfeedNetworkOperation retval = null;
		if(postId != null){
			retval = setObjectUserLikes(postId,userLikes);
			if(retval == INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_SUCCESS){
				int likesCount = 0;
				Cursor prevValuesCursor = getContext().getContentResolver().query(UriUtils.buildNewsFeedPageUri(postId), null, null, null, null);
				if(prevValuesCursor != null){
					boolean found = false;
					try{
						if(prevValuesCursor.moveToFirst()){
							likesCount = prevValuesCursor.getInt(prevValuesCursor.getColumnIndex("likes_count"));
							found = true;
						}
					}
					finally{
						prevValuesCursor.close();
					}
					// Only a stored post gets its like values updated
					if(found){
						ContentValues values = new ContentValues();
						// News feed rows store user_likes as 1/0, while comment rows store the
						// strings "true"/"false".
						values.put("user_likes", (userLikes)?1:0);
						// Adjusts the stored count by one instead of reading it back from the
						// server. For example, 4 becomes 5 on like and 3 on unlike; a stored 0
						// becomes -1 on unlike, since no bound is applied.
						values.put("likes_count", (userLikes)?(likesCount + 1):(likesCount - 1));
						getContext().getContentResolver().update(UriUtils.buildNewsFeedPageUri(postId), values, "post_id" + " = ? ", new String[]{postId});
					}
				}
			}
		}
		return retval;
	}
	
	/**
	 * This function can make(or unmake) current user the likers of the object who's id is passed as an argument.
	 * 
	 * @param objectId
	 * @param userLikes value either true or false
	 * @return NewsfeedNetworkOperation 
	 * @throws AuthenticationFailure
	 */
	private INQFacebookContract.NewsfeedNetworkOperation setObjectUserLikes(String objectId, boolean userLikes) throws AuthenticationFailure{
		String server_responce = null;
		if(objectId != null){
			if(userLikes){
				server_responce = FacebookWebAPI.likeAnObject(objectId);
			}else{
				server_responce = FacebookWebAPI.unlikeAnObject(objectId);
			}
			
		}
		// A null objectId makes no server call, and the null response maps to FAILED.
		return manageResponse(server_responce);
	}
	
	/**
	 * This function makes the current user the dislike of an object referenced by the given ID
	 * @param objectId
	 * @return
	 * @throws AuthenticationFailure
	 */
	public INQFacebookContract.NewsfeedNetworkOperation unlikeAnObject(String objectId) throws AuthenticationFailure{
		return setObjectUserLikes(objectId,false);
	}
	
	
	/**
	 * This function manipulates the server's response
	 * @param server_response
	 */
	private INQFacebookContract.NewsfeedNetworkOperation manageResponse(String server_response){
		// Success requires the server response to be exactly the string "true". Null, an empty
		// string, or any other text counts as failure.
		return (String.valueOf(true).equals(server_response))?INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_SUCCESS:
			INQFacebookContract.NewsfeedNetworkOperation.NEWSFEED_NETWORK_OPERATION_FAILED;
	}

	/**
	 * This function fetches the likers of the object (whose id is passed as a parameter)
	 * and returns them as a map of liker id to name.
	 * 
	 * @param id
	 * @param likeFetchLimit
	 * @return map of liker id to name, or null if there are none
	 * @throws AuthenticationFailure
	 * @throws IOException 
	 * @throws SocketException 
	 */
	public Map<String, String> getLikes(String id, int likeFetchLimit) throws SocketException, IOException, AuthenticationFailure{
		Map<String, String>likeMap = null;
		// A negative limit returns null without a request, and so does an empty response. An empty
		// map is never returned from here.
		if(id != null && likeFetchLimit > -1){
			JSONArray likesData = FacebookWebAPI.getLikes(id,likeFetchLimit);
			if(likesData != null && likesData.length() != 0){
				likeMap = parseLikeData(likesData);
			}
		}
		return likeMap;
	}
	
	/**
	 * This function parses likes data into a map of liker id to name.
	 * @param jarray
	 */
	public Map<String, String> parseLikeData(JSONArray jarray){
		Map<String, String>likeMap = new HashMap<String, String>();
		try{
			for(int i=0;i<jarray.length();i++){
				// A repeated liker id keeps the name that comes last. A parse error returns the
				// entries read up to that point.
				likeMap.put(jarray.getJSONObject(i).getString(ID), jarray.getJSONObject(i).getString(NAME));
			}
		}catch(JSONException jex){
			Log.e(TAG,"Error parsing likes data",jex);
			jex.printStackTrace();
		}
		return likeMap;
	}
	
	/**
	 * This function posts a note on the user's wall
	 * @param userId The userId whose wall the note is to be posted
	 * @param userPost The string that is to be posted as the note
	 * @return returns the id of the comment being posted
	 */
	public String postOnWall(long userId, String userPost) throws SocketException, IOException, AuthenticationFailure {
		JSONObject response = null;
		String postId = null;
		// Posting requires a positive userId and a non-null text; otherwise no request is made and
		// null is returned.
		if(userId > 0 && userPost != null){
			try{
				response = FacebookWebAPI.postOnWall(userId,userPost);
				if(response != null){
					postId = (String)response.get("id");
				}
			}catch(JSONException jex){
				Log.e(TAG, "Error parsing JSON response", jex);
			}
			
		}
		return postId;

	}
	
	public String postVideoToWall(long userId, byte[] media, String mime, String description) throws SocketException, IOException, AuthenticationFailure {
		JSONObject response = null;
		String postId = null;
		if(userId > 0 && mime != null && media != null){
			response = FacebookWebAPI.postVideoToWall(userId,media,mime, description);
		}
		if(response != null){
			try{
				postId = (String)response.get("id");
			}catch(JSONException jex){
				Log.e(TAG, "Error parsing JSON response", jex);
			}
		}
		return postId;
	}

	public String postImageToWall(
		long userId,
		byte[] media,
		String desc,
		long checkinId,
		String[] taggedIds
	) throws SocketException, IOException, AuthenticationFailure {
		JSONObject response = null;
		String postId = null;
		// Only userId and desc are checked, so media may be null when passed on.
		if(userId > 0 && desc != null){
			response = FacebookWebAPI.postImageToWall(userId, media, desc,checkinId,taggedIds);
		}
		if(response != null){
			try{
				postId = (String)response.get("id");
			}catch(JSONException jex){
				Log.e(TAG, "Error parsing JSON response", jex);
			}
		}
		return postId;		
	}

	/**
	 * Gets the places near the given location.
	 * 
	 * @return list of places, or null if nothing could be fetched
	 * @throws IOException 
	 */
	public ArrayList<FacebookPlace> getNearbyPlaces(String query, int radius, Location location)
	throws SocketException, IOException, ConnectException {
		ArrayList<FacebookPlace> result = null;
		JSONCursor c = FacebookWebAPI
				.getNearbyPlaces(query, radius, location);
		// Null when the service returns nothing; an empty list when it returns no rows.
		if (c != null) {
			result = new ArrayList<FacebookPlace>();
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					FacebookPlace temp = new FacebookPlace(c);
					result.add(temp);
				} while (c.moveToNext());
			}
		}
		return result;
	}

	public String postLocation(
		String placeId,
		JSONObject coordinates,
		String message,
		String[] friends
	) throws SocketException, IOException, AuthenticationFailure {
		JSONObject response = null;
		String postId = null;
		if(placeId != null){
			String tagUids = getTagFriendsIdList(friends);
			response = FacebookWebAPI.postLocation(placeId,message,tagUids);
		}
		if(response != null){
			try{
				postId = (String)response.get("id");
			}catch(JSONException jex){
				Log.e(TAG, "Error parsing JSON response", jex);
			}
		}
		return postId;	
	}

	public ArrayList<String> getCheckinTaggedUsers(String checkinId) throws SocketException, IOException {
		// A null id, or any exception from the request, gives null.
		if(checkinId == null){
			return null;
		}
		try{
			return FacebookWebAPI.getCheckinTaggedUsers(checkinId);
		}
		catch(Exception ex){
			Log.e(TAG,"Error making FQL request",ex);
		}
		return null;
	}

	public String getTagFriendsIdList(String[] tagFriendss) {
		String friendList = null;
		// For example, ["1", "2", "3"] gives "1,2,3". A null or empty array gives null, not an
		// empty string.
		if(tagFriendss != null && tagFriendss.length != 0){
			friendList = "";
			for(String id: tagFriendss){
				friendList += (friendList.length() == 0)?"":",";
				friendList += id;
			}
		}
		return friendList;
	}

	public FacebookNewsFeedPage getNewsFeedPage(
		String newsFeedId,
		long usersId,
		int likesCountLimit,
		int commentsCountLimit,
		short flags
	) throws IOException, JSONException, AuthenticationFailure {

		FacebookNewsFeedPage fbnewsFeedPage = null;

		// With FORCE_REFRESH the post is refreshed in full before it is read back. The page is
		// read from the provider only when FORCE_REFRESH or DB_ONLY is set; with neither flag this
		// returns null.
		if ((INQFacebookContract.DATA_FORCE_REFRESH & flags) > 0) {
			RefreshFacebookData.refreshPostDeep(
				mContext,
				newsFeedId,
				usersId,
				likesCountLimit,
				commentsCountLimit
			);
		}

		// Don't refresh data
		if (((INQFacebookContract.DATA_FORCE_REFRESH | 
			INQFacebookContract.DATA_DB_ONLY) & flags) > 0) {
			Cursor cursor = null;
			try {
				cursor = getContext().getContentResolver().query(
					UriUtils.buildNewsFeedPageUri(newsFeedId), 
					null, null, null, null
				);
				if (cursor != null && cursor.moveToFirst()) {
					fbnewsFeedPage = FacebookNewsFeedPage.getInstance(cursor);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return fbnewsFeedPage;
	}

	public void refreshPostCommentAndLikesAndCurrentUser(
		String postId,
		long currentUserId,
		int likersLimit,
		int commentsLimit
	) throws IOException, JSONException, AuthenticationFailure {
		RefreshFacebookData.refreshPostCommentsAndLikesAndCurrentUser(
			mContext,
			postId,
			currentUserId,
			likersLimit,
			commentsLimit
		);
	}
}
