/*
 * Runs the login flow in a WebView it creates itself. It clears stored media and WebView cookies,
 * opens the handler's auth URL under a progress dialog, and lets InstagramAuthHandler inspect
 * every navigated URL. The handler calls back into this fragment, which forwards each outcome to
 * its host, so the host must be an InstagramAuthActivity. The view is set up in onViewCreated
 * before onActivityCreated starts loading, which is why mWebView is ready for startLoad.
 */
package com.tellerix.android.instagram.authentication;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.instagram.R;
import com.tellerix.android.instagram.util.AccountHelper;

public class InstagramAuthFragment extends Fragment implements AuthCallback {

    private AuthHandler mAuthHandler;
    private WebView mWebView;
    private ProgressDialog mProgressDialog;
    /**
     * True from the start of a load until a WebView error clears it; the page is shown only if it
     * is still true when loading finishes.
     */
    boolean mSuccessLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The handler reports back through this fragment's AuthCallback methods.
        mAuthHandler = new InstagramAuthHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return new WebView(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view;
        setupWebView();
    }

    @Override
    public void onResume() {

        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroyView() {

        // Dismissing here keeps the dialog from outliving the fragment's view.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void setupWebView() {

        // The WebView stays hidden behind the progress dialog until the first page finishes
        // without error.
        mWebView.setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Activity hostActivity = getActivity();
                if (hostActivity == null) {
                    // If the Activity is already gone, we don't need to do anything
                    return;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Relies on startLoad having created the dialog before loadUrl.
                mProgressDialog.dismiss();
                if (mSuccessLoading) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the URL, so a consumed redirect is
                // never fetched.
                return mAuthHandler.onOverrideUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl)
            {
                // Keeps the WebView hidden when onPageFinished fires for the failed page.
                mSuccessLoading = false;
                mAuthHandler.onError(errorCode, description);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        startLoad();
    }

    private void startLoad() {

        final Activity activity = getActivity();

        mSuccessLoading = true;

        // Cancelling the dialog, e.g. with Back, finishes the host activity and abandons the
        // login.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(activity.getString(R.string.loading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.show();

        // The stored media and the cookies are cleared before loading, so the login page does not
        // reuse the previous session.
        CommandService.executeCommand(getActivity(), new ClearDBCommand());
        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeAllCookie();
        mWebView.loadUrl(mAuthHandler.getAuthUrl());
    }

    @Override
    public void onAuthenticationCompleted(String authToken) {

        InstagramAuthActivity activity = (InstagramAuthActivity) getActivity();
        if (activity != null) {
            // The account is stored and its sync scheduled before the host finishes with the
            // result.
            Account account = AccountHelper.insertAccount(activity, authToken);
            AccountHelper.sheduleBackgroundSync(activity, account);
            activity.handleAccountCreated(authToken);
        }
    }

    @Override
    public void onAuthNetworkError(NetworkErrorException e) {

        // getActivity may be null when a callback comes after the fragment is detached, so each
        // callback returns without effect then.
        InstagramAuthActivity activity = (InstagramAuthActivity) getActivity();
        if (activity != null) {
            activity.handleNetworkError();
        }
    }

    @Override
    public void onAuthError(String error, String error_reason) {

        InstagramAuthActivity activity = (InstagramAuthActivity) getActivity();
        if (activity != null) {
            activity.handleAuthError();
        }
    }
}
