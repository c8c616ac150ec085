/*
 * Acts as a headless fragment that collects Facebook commands which failed for lack of publish
 * permission, opens a fresh Facebook session asking for publish permissions, and then reruns or
 * rejects those commands. While resumed, a broadcast receiver listens for the request-rights and
 * no-network actions sent by FacebookAccountAwareCommand; each request-rights intent adds its
 * decoded command to a shared list and starts at most one session request at a time. Session
 * status callbacks end in notifyResult, which unhooks the callback, clears the in-progress flag
 * and either hands each queued command to CommandService or shows a rejection toast. The hosting
 * activity's results must reach onActivityResult for the login to finish.
 */
package com.tellerix.facebook.rest;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;
import com.googlecode.androidannotations.annotations.EFragment;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.facebook.auth.AuthErrorDialogFragment;
import com.tellerix.facebook.auth.FacebookAuthenticator;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.fbnewsfeed.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This fragment needed for Facebook Auth operation from {@link com.tellerix.facebook.rest.util.FacebookAccountAwareCommand} class.
 * It should be inited with fragment manager .
 * Flow:
 * 1. We fire action for Auth request with commands from {@link com.tellerix.facebook.rest.util.FacebookAccountAwareCommand#execute(android.content.Context, int)}
 * 2. Then we receive commands and restart session for new permissions if needed
 * 3. After session callbacks received if our flag's been set we fire commands again and on result send standard broadcast
 */

@EFragment
public class PublishCommandFragment extends Fragment{
    private final static String TAG = PublishCommandFragment.class.getSimpleName();

    private final static boolean LOG = false;
    /**
     * Used by init to find an existing instance, so a FragmentManager normally holds only one of
     * these fragments.
     */
    private final static String FRAGMENT_TAG    = "PublishCommandFragment";
    private static final String KEY_AUTH_EXCEPTION = "PublishCommandFragment.AuthException";

    /**
     * Rebuilt on every new request, so callbacks and activity results go to the latest request's
     * session; null until the first request starts.
     */
    private Session mSession;
    /**
     * Guards startRequest so commands arriving while a request is pending only join the list;
     * notifyResult resets it.
     */
    private boolean mRequestStarted;
    /**
     * Commands waiting on the current permission request; the receiver fills it, notifyResult
     * drains it, and duplicates are kept.
     */
    private List<FacebookAccountAwareCommand> mCommandsList = new ArrayList<FacebookAccountAwareCommand>();
    /**
     * Set in onSaveInstanceState and cleared in onResume; while true no error dialog is shown,
     * because showing a dialog fragment after state save throws IllegalStateException.
     */
    private boolean mIsOnSaveInstanceStateCalled;
    /**
     * Stored only when the error dialog is shown, and carried across recreation through the saved
     * bundle.
     */
    private Exception mAuthException;

    private Handler mCommandsHandler = new Handler();

    private BroadcastReceiver mExecuteCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            if (LOG) Log.d(TAG, "intent = "+intent.getAction());
            final String action = intent.getAction();

            // The command is decoded from the intent's bundle before the action is checked; for
            // no-network intents it is not used.
            final FacebookAccountAwareCommand command = (FacebookAccountAwareCommand) FacebookAccountAwareCommand.getCommandFromIntent(intent);
            if (FacebookAccountAwareCommand.ACTION_REQUEST_RIGHTS.equals(action)) {
                mCommandsList.add(command);
                startRequest();
            }else if (FacebookAccountAwareCommand.ACTION_NO_NETWORK.equals(action)) {
                notifyNoNetwork(ctx);
            }

        }
    };

    /**
     * Built with an instance initializer; only these two actions reach the receiver.
     */
    private IntentFilter mIntentFilter = new IntentFilter() {
        {
            addAction(FacebookAccountAwareCommand.ACTION_REQUEST_RIGHTS);
            addAction(FacebookAccountAwareCommand.ACTION_NO_NETWORK);
        }
    };


    private void startRequest() {
        if (!mRequestStarted) {
            mRequestStarted = true;
            if (LOG) Log.d(TAG, "startRequest");
            // A new session with a non-caching token strategy means no token from storage is
            // reused, so every request starts a fresh publish login.
            reinitSession();
            mSession.addCallback(mSessionCallback);
            // Opening is skipped if the session is already mid-open; the callback added above
            // still receives that open's outcome.
            if (mSession.getState() != SessionState.OPENING) {
                Session.OpenRequest r = new Session.OpenRequest(this);
                r.setPermissions(Arrays.asList(FacebookAuthenticator.PUBLISH_PERMISSIONS));
                // Opening with this fragment routes the login activity's result back to
                // onActivityResult below.
                mSession.openForPublish(r);
            }
        }
    }

    private void reinitSession() {
        mSession = new Session.Builder(getActivity())
        .setTokenCachingStrategy(new NonCachingTokenCachingStrategy())
        .setApplicationId("YOUR_FACEBOOK_APP_ID").build();
    }

    // callback when session changes state
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (LOG) Log.d(TAG, "onSessionStateChange!");
        if (exception != null) {
            if (LOG) Log.d(TAG, "exception = "+exception);
            // A user cancel fails the queued commands without an error dialog.
            if (exception instanceof FacebookOperationCanceledException) {
                notifyResult(false);
            }else {
                // The dialog needs a live activity whose state is not yet saved; otherwise the
                // commands just fail.
                if (getActivity().isFinishing() || mIsOnSaveInstanceStateCalled) {
                    notifyResult(false);
                } else {
                    mAuthException = exception;
                    AuthErrorDialogFragment.build(exception.getMessage()).show(getActivity().getFragmentManager(), "error_dialog");
                    notifyResult(false);
                }
            }
        } else if ((mSession != null) && mSession.isOpened()) {

            SessionState currentState = mSession.getState();
            if (LOG) Log.d(TAG, "currentState = "+currentState);
            // Either opened state reruns the commands; any other state fails them.
            if (currentState != SessionState.OPENED && currentState != SessionState.OPENED_TOKEN_UPDATED) {
                notifyResult(false);
            }else {
                notifyResult(true);
            }
        }
    }

    /**
     * Removing the callback first stops later session changes from reaching this request, and
     * resetting the flag lets the next rights request build a new session. On failure one toast is
     * shown per queued command, so three queued commands give three toasts.
     */
    private void notifyResult(boolean success) {
        if (LOG) Log.d(TAG, "notifyResult");
        mSession.removeCallback(mSessionCallback);
        mRequestStarted = false;
        if (!mCommandsList.isEmpty()) {
            for (FacebookAccountAwareCommand command : mCommandsList) {
                if (success) {
                    CommandService.executeCommandWithoutTimeout(getActivity(), command);
                }else {
                    Toast.makeText(getActivity(), R.string.publish_permissions_rejected_msg, Toast.LENGTH_LONG)
                            .show();
                }
            }
            mCommandsList.clear();
        }
    }

    /**
     * Uses the receiver's context, passed in from onReceive.
     */
    private void notifyNoNetwork(final Context ctx) {
        Toast.makeText(ctx, R.string.facebook_no_network_connection, Toast.LENGTH_LONG)
                .show();
    }


    /**
     * One shared instance, so addCallback and removeCallback refer to the same object.
     */
    private final Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
          onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (LOG) Log.d(TAG, "onCreate");
        if (savedInstance != null) {
            // Restores the exception saved by onSaveInstanceState; stays null if none was saved.
            mAuthException = (Exception) savedInstance.getSerializable(KEY_AUTH_EXCEPTION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing here allows the error dialog again once the fragment is back in the foreground.
        mIsOnSaveInstanceStateCalled = false;
        if (LOG) Log.d(TAG, "onResume");
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are not received and their commands are not queued.
        getActivity().registerReceiver(mExecuteCommandReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LOG) Log.d(TAG, "onPause");
        getActivity().unregisterReceiver(mExecuteCommandReceiver);
    }

    @Override
    public void onDestroy() {
        // mSession stays null if no request was ever started.
        if (mSession != null) {
            mSession.removeCallback(mSessionCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_AUTH_EXCEPTION, mAuthException);
        mIsOnSaveInstanceStateCalled = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LOG) Log.d(TAG, "onActivityResult requestCode = "+requestCode);
        // Activity results that arrive before any request has built a session are dropped.
        if (mSession != null) {
            mSession.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    public static PublishCommandFragment_ init(FragmentManager fm) {
        PublishCommandFragment_ publishFragment = (PublishCommandFragment_) fm.findFragmentByTag(FRAGMENT_TAG);
        if (publishFragment == null) {
            publishFragment = new PublishCommandFragment_();
            fm.beginTransaction().add(publishFragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        return publishFragment;
    }
}
