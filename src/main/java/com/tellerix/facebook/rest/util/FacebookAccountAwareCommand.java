/*
 * Wraps each Facebook command run: looks up the stored Facebook account, checks connectivity, runs
 * the subclass body, and reports start and outcome as broadcasts whose action names the caller
 * sets. Commands travel inside intents as bundles written by save, so a receiver such as
 * PublishCommandFragment can rebuild and rerun them. An expired token removes the account, a
 * missing network also sends ACTION_NO_NETWORK, and Graph API error code 200 also sends
 * ACTION_REQUEST_RIGHTS; each handler broadcasts failure and rethrows to the caller.
 */
package com.tellerix.facebook.rest.util;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.rest.FacebookAPIError;
import com.tellerix.facebook.sync.TokenExpiredException;
import com.tellerix.facebook.util.CommandUtils;
import com.tellerix.feedcommon.account.AccountHelper;

import java.io.IOException;

/**
 * Base command for all commands that requires Facebook account.
 */

public abstract class FacebookAccountAwareCommand extends Command implements FBCommand{
    private final static String TAG = FacebookAccountAwareCommand.class.getSimpleName();
    /**
     * The prefix keeps the action and extra names unique to this class.
     */
    private final static String PACKAGE = "com.tellerix.facebook.rest.util.FacebookAccountAwareCommand.";
    public final static String ACTION_REQUEST_RIGHTS = PACKAGE+"action_request_rights";
    public final static String ACTION_NO_NETWORK = PACKAGE+"action_no_network";
    private final static String EXTRA_COMMAND = PACKAGE+"extra_command";
    private static final String EXTRA_RESULT_SUCCESS = PACKAGE+"extra_result_success";
    private static final String EXTRA_INTENT_NAME = PACKAGE+"extra_intent_name";
    private static final String EXTRA_START_INTENT_NAME = PACKAGE+"extra_start_intent_name";
    private static final boolean LOG = false;
    /**
     * Null or empty turns the result broadcasts off; the same holds for mStartIntentName and the
     * start broadcast.
     */
    protected String mResultIntentName;
    protected String mStartIntentName;
    protected String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_3) AppleWebKit/536.28.10 (KHTML, like Gecko) Version/6.0.3 Safari/536.28.10";
    
    /**
     * Set intent for success and fail results.
     */
    public void setResultIntentName(String resultIntentName) {
        mResultIntentName = resultIntentName;
    }

    /**
     * Intent, which fires on command start
     */
    public void setStartIntentName(String startIntentName) {
        mStartIntentName = startIntentName;
    }

    @Override
    public void save(Bundle outState) {
        super.save(outState);
        // Persisted so a command rebuilt from an intent still broadcasts to the same actions.
        outState.putString(EXTRA_INTENT_NAME, mResultIntentName);
        outState.putString(EXTRA_START_INTENT_NAME, mStartIntentName);
    }

    @Override
    public void load(Bundle inState) throws Exception {
        super.load(inState);
        // Missing keys give null, which turns the matching broadcast off.
        mResultIntentName = inState.getString(EXTRA_INTENT_NAME);
        mStartIntentName = inState.getString(EXTRA_START_INTENT_NAME);
    }

    /**
     * The subclass body; it is reached only with a non-null account, because the null case throws
     * first.
     */
    protected abstract void execute(final Context ctx, final FacebookAccount facebookAccount) throws Exception;

    @Override
    public final void execute(final Context ctx, int nId) throws Exception {
        // This method is final, so every command runs through the same lookup, network check and
        // reporting steps.
        final FacebookAccount facebookAccount = (FacebookAccount) AccountHelper.getAccount(ctx, FacebookSettings.INSTANCE);
        if (facebookAccount == null) {
            // handleTokenExpiredException always throws, so a missing account ends the run here
            // with a failure broadcast.
            handleTokenExpiredException(ctx, facebookAccount, new TokenExpiredException("No access token"));
        }
        if (!CommandUtils.isNetworkConnected(ctx)) {
            // The no-network action goes out first so PublishCommandFragment can show its toast;
            // handleIOException then broadcasts failure and throws.
            ctx.sendBroadcast(new Intent(ACTION_NO_NETWORK));
            handleIOException(ctx, new IOException("No network connection"));
        }else {
            try {
                // The start broadcast comes before the body and success only after it returns;
                // exception types not caught below propagate with no result broadcast.
                publishStart(ctx, this);
                execute(ctx, facebookAccount);
                publishResult(ctx, this, true);
            } catch (TokenExpiredException tee) {
                handleTokenExpiredException(ctx, facebookAccount, tee);
            } catch (FacebookAPIError fbae) {
                handleAPIError(ctx, fbae);
            } catch (IOException ioe) {
                handleIOException(ctx, ioe);
            }
        }
    }

    private static void publishResult(final Context ctx, final FacebookAccountAwareCommand command, boolean resultSuccess) {
        if (!android.text.TextUtils.isEmpty(command.mResultIntentName)) {
            final Intent resultIntent = new Intent(command.mResultIntentName);
            addCommandToIntent(command, resultIntent);
            // Receivers read this flag back with isCommandSucceed.
            resultIntent.putExtra(EXTRA_RESULT_SUCCESS, resultSuccess);
            ctx.sendBroadcast(resultIntent);
        }
    }

    private static void publishNoRights(final Context ctx, final FacebookAccountAwareCommand facebookAccountAwareCommand) {
        // The intent carries the whole command so PublishCommandFragment can rerun it once
        // permission is granted.
        final Intent intent = new Intent(ACTION_REQUEST_RIGHTS);
        addCommandToIntent(facebookAccountAwareCommand, intent);
        ctx.sendBroadcast(intent);
    }


    private static void publishStart(final Context ctx, final FacebookAccountAwareCommand command) {
        if (!android.text.TextUtils.isEmpty(command.mStartIntentName)) {
            final Intent resultIntent = new Intent(command.mStartIntentName);
            addCommandToIntent(command, resultIntent);
            ctx.sendBroadcast(resultIntent);
        }
    }

    private static void addCommandToIntent(final FacebookAccountAwareCommand command, final Intent intent) {
        // save writes the command's full state, including its start and result action names, into
        // the bundle.
        final Bundle bundle = new Bundle();
        command.save(bundle);
        intent.putExtra(EXTRA_COMMAND, bundle);
    }

    /**
     * Returns null when Command.fromBundle throws, because the exception is swallowed.
     */
    public static Command getCommandFromIntent(final Intent intent) {
        Command command = null;
        final Bundle bundle = intent.getBundleExtra(EXTRA_COMMAND);
        try {
            command = Command.fromBundle(bundle);
        } catch (Exception e) {
            //skip
        }
        return command;
    }

    public static boolean isCommandSucceed(final Intent intent) {
        // Defaults to false when the extra is absent, as on start broadcasts.
        return intent.getBooleanExtra(EXTRA_RESULT_SUCCESS, false);
    }

    /**
     * Invalidates the stored token and removes the account so the next run finds no account, then
     * broadcasts failure and rethrows.
     */
    protected void handleTokenExpiredException(Context ctx, FacebookAccount facebookAccount, TokenExpiredException tee)
            throws TokenExpiredException {
        if (LOG) Log.d(TAG, "TokenExpiredException");
        if (facebookAccount != null) {
            final AccountManager accountManager = AccountManager.get(ctx);
            accountManager.invalidateAuthToken("com.tellerix.android.facebook",
                    facebookAccount.getAccessToken());
            accountManager.removeAccount(facebookAccount.getAccount(), null, null);
        }
        publishResult(ctx, this, false);
        throw tee;
    }

    protected void handleIOException(Context ctx, IOException ioe) throws IOException {
        publishResult(ctx, this, false);
        throw ioe;
    }

    protected void handleAPIError(Context ctx, FacebookAPIError fbae) throws Exception {
        if (LOG) Log.d(TAG, "FacebookAPIError");
        // Failure is broadcast for every error code; only code 200 adds the rights request, and
        // the error is rethrown in all cases.
        publishResult(ctx, this, false);
        switch (fbae.getErrorCode()) {
            // missing publish permissions: ask for them
            case 200: {
                publishNoRights(ctx, this);
                break;
            }
        }
        throw fbae;
    }

}
