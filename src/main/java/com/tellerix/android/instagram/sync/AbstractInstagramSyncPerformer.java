/*
 * Base for Instagram sync workers, which loads the current user before each sync and handles an
 * expired token. The constructor wraps the Android account in an InstagramAccount that holds its
 * stored token. Before each sync, if account user data has no current user id, it fetches the
 * self-user endpoint with the token appended and lets the response handler store the user. It then
 * saves the returned id on the account. openStream is shared with page tasks. On token expiry the
 * token is invalidated and the account is removed.
 */
package com.tellerix.android.instagram.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.tellerix.android.instagram.rest.InstagramUserResponseHandler;
import com.tellerix.android.instagram.util.InstagramAccount;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;
import com.tellerix.feedcommon.sync.AbstractSyncPerformer;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncRecordStats;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Abstract base class reading Instagram API data into the app data store.
 */
public abstract class AbstractInstagramSyncPerformer extends AbstractSyncPerformer {
	private static final String TAG = AbstractInstagramSyncPerformer.class.getSimpleName();

	private static final boolean LOG = true;

	/**
	 * Self-user endpoint; the access token is appended through addAccessToken.
	 */
	private static final String FETCH_USER_URL = com.tellerix.android.instagram.InstagramSettings.API_URL + "/users/self";

	private final AccountManager mAccountManager;
	
	protected final InstagramAccount mAccount;
	
	public AbstractInstagramSyncPerformer(Context context, Account account) {
		super(context);

		mAccountManager = AccountManager.get(context);
		// acquireInstagramAccount returns null when the account has no "default" auth token, so
		// mAccount can be null here.
		mAccount = InstagramAccount.acquireInstagramAccount(mAccountManager, account);
	}

	@Override
	protected void onBeforeSync(SyncRecordStats stats) throws SyncPerformerException,
			IOException, DBStoreException, ParseException, TokenExpiredException {
		// The user is fetched once per account; later syncs skip this while the id stays in
		// account user data.
		if (mAccount.getCurrentUserId(getContext()) == null) {
			final int affectedRecords = syncCurrentUser();
			stats.addInserts(affectedRecords);
		}
	}
	
	/**
	 * Package-private and static so FetchFeedPageTask can reuse it; the caller owns the returned
	 * stream and must close it.
	 */
	static InputStream openStream(String urlSpec) throws IOException {
		URL url = new URL(urlSpec);
		URLConnection connection = url.openConnection();

		InputStream inStream = null;
		try {
			inStream = connection.getInputStream();
		} catch (FileNotFoundException fnfe) {
			/*
			 * Fix the awkward behavior of HttpUrlConnection which is to actually
			 * throw an IOException if HTTP error codes are returned. It is
			 * useful to have this data if a REST service returns a useful error
			 * payload. Returning null will hide the data. The solution here:
			 */
			if (connection instanceof HttpURLConnection) {
				inStream = ((HttpURLConnection) connection).getErrorStream();

				if (inStream != null) {
					return inStream;
				}
			}

			// Rethrown when the connection is not HTTP or there is no error body, rather than
			// returning null.
			throw fnfe;
		}

		return inStream;
	}

	private int syncCurrentUser() throws SyncPerformerException, IOException, DBStoreException,
			ParseException, TokenExpiredException {
		InstagramUserResponseHandler respHandler = new InstagramUserResponseHandler();

		InputStream inputStream = openStream(addAccessToken(FETCH_USER_URL));
		try {
			// Known checked exceptions pass through unchanged; any other exception from the
			// handler is wrapped in SyncPerformerException.
			respHandler.handleResponse(getContext(), inputStream);
		} catch (DBStoreException dbe) {
			throw dbe;
		} catch (IOException ioe) {
			throw ioe;
		} catch (TokenExpiredException te) {
			throw te;
		} catch (ParseException pe) {
			throw pe;
		} catch (Exception e) {
			throw new SyncPerformerException(e);
		} finally {
			inputStream.close();
		}

		// Stored only after parsing succeeded, so a failed fetch is retried on the next sync.
		mAccount.setCurrentUserId(getContext(), respHandler.getUserId());

		return respHandler.getInsertionsCount();
	}
	
	@Override
	protected synchronized void onTokenExpiredException(TokenExpiredException te) {
		super.onTokenExpiredException(te);

		final AccountManager am = AccountManager.get(getContext());
		am.invalidateAuthToken("com.tellerix.android.instagram", mAccount.getAccessToken());
		am.removeAccount(mAccount.getAccount(), null, null);
	}

	/**
	 * Adds the token as the first query parameter with "?", so the URL must not already carry a
	 * query, e.g. ".../users/self" becomes ".../users/self?access_token=<token>".
	 */
	protected String addAccessToken(String url) {
		return url + "?access_token=" + mAccount.getAccessToken();
	}
}
