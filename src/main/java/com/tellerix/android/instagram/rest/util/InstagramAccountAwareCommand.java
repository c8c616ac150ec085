/*
 * Base for commands that need the signed-in account. The final execute looks up the account and
 * throws TokenExpiredException if there is none; otherwise it passes the account to the subclass's
 * execute. A TokenExpiredException from the subclass invalidates the token and removes the account
 * before it is rethrown. An InstagramAPIError goes to handleAPIError, which rethrows by default,
 * so a subclass can override it to handle or absorb API errors. httpGet gives subclasses a GET
 * that returns the server's error body in place of some failures.
 */
package com.tellerix.android.instagram.rest.util;

import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.android.instagram.rest.InstagramAPIError;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.android.instagram.util.InstagramAccount;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class InstagramAccountAwareCommand extends Command {
    private static final String TAG = InstagramAccountAwareCommand.class.getSimpleName();
    /**
     * An instance field, not a constant; subclasses pass it as the HTTP user agent when they
     * create their clients.
     */
    protected String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X " +
            "10_8_3) AppleWebKit/536.28.10 (KHTML, like Gecko) Version/6.0.3 Safari/536.28.10";

    @Override
    public final void execute(Context ctx, int attemptNumber) throws Exception {
        InstagramAccount acc = AccountHelper.getInstagramAccount(ctx);
        if (acc == null) {
            throw new TokenExpiredException("No access token");
        } else {
            try {
                execute(ctx, acc);
            } catch (TokenExpiredException ex) {
                AccountManager am = AccountManager.get(ctx);
                // The token is invalidated and the account removed together, so the expired
                // credential is not kept for later runs.
                am.invalidateAuthToken("com.tellerix.android.instagram", acc.getAccessToken());
                am.removeAccount(acc.getAccount(), null, null);
                throw ex;
            } catch (InstagramAPIError e) {
                // Unless handleAPIError is overridden, this ends the same way as a rethrow.
                handleAPIError(ctx, e);
            }
        }
    }

    protected abstract void execute(Context ctx, InstagramAccount acc) throws Exception;

    protected void handleAPIError(Context ctx, InstagramAPIError exception) throws Exception {
        throw exception;
    }

    /**
     * Opens an {@link InputStream} to the contents of the specified
     * {@code feedUrl} and returns it.  The caller of this method is
     * responsible for closing the stream.
     *
     * @param feedUrl
     *            The url to be opened for reading.
     *
     * @return An {@link InputStream} for the {@code url} specified.
     *
     * @throws MalformedURLException
     *             In case the specified url is not valid.
     */
    protected InputStream httpGet(String feedUrl) throws MalformedURLException,
            IOException {
        URL url = new URL(feedUrl);
        URLConnection conn = url.openConnection();
        try {
            return conn.getInputStream();
        } catch (FileNotFoundException ex) {
            InputStream retval = null;
            Log.w(TAG, "Exception in httpGet: ", ex);
            // HttpURLConnection throws FileNotFoundException for some error statuses such as 404;
            // its error stream still holds the response body that the caller can parse.
            if (conn instanceof HttpURLConnection) {
                retval = ((HttpURLConnection)conn).getErrorStream();
            }
            if (retval != null) {
                return retval;
            }
            // Rethrown only when no error body is available.
            throw ex;
        }
    }


}
