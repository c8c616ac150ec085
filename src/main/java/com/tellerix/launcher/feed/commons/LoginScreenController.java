/*
 * Switches a feed screen between its content and a login view, depending on whether the feed
 * reports a logged-in user. initialize must run first: it finds the switcher, inflates the given
 * login layout into the stub and gets the AccountManager. While resumed, account changes and
 * display calls re-check login and flip the switcher when needed. Switching to the login view
 * resets the attached listener's state.
 */
package com.tellerix.launcher.feed.commons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.ViewSwitcher;

import com.tellerix.android.commons.view.util.PinterestListener;
import com.tellerix.soho.R;

public class LoginScreenController implements OnAccountsUpdateListener {

    /**
     * Child positions in the switcher: the feed comes first and the login view second.
     */
    private static final int FEED_VIEW_INDEX = 0;
    private static final int LOGIN_VIEW_INDEX = 1;

    private int mLayout;
    private ViewSwitcher mSwitcher;
    private AccountManager mAccountManager;
    private final IFeedUtil mFeedUtil;
    private Context mContext;
    private PinterestListener mPinterestListener;

    public LoginScreenController(IFeedUtil feedUtil, int loginLayout) {
        mFeedUtil = feedUtil;
        mLayout = loginLayout;
    }

    public void initialize(View view) {
        mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        ViewStub loginStub = (ViewStub) view.findViewById(R.id.login_stub);
        inflateLoginLayout(loginStub);
        mAccountManager = (AccountManager) view.getContext().getSystemService(Context.ACCOUNT_SERVICE);
        mContext = view.getContext();
    }

    private void inflateLoginLayout(ViewStub viewStub) {
        viewStub.setLayoutResource(mLayout);
        viewStub.inflate();
    }

    public void onPause() {
        // Relies on initialize having set the AccountManager, and undoes the registration made in
        // onResume.
        mAccountManager.removeOnAccountsUpdatedListener(this);
    }

    public void onResume() {
        // sent callbacks to main thread
        mAccountManager.addOnAccountsUpdatedListener(this, null, true);
        // Also checks directly, in addition to the immediate callback that the true flag above
        // requests.
        checkAccount();
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        checkAccount();
    }

    /**
     * Returns the child index it switched to, or -1 when nothing changed or initialize has not
     * run; for example, a logged-in user with the login view showing switches to 0 and returns 0.
     */
    int checkAccount() {
        int viewToDisplay = -1;
        if (mSwitcher == null) {
            return viewToDisplay;
        }

        if (mFeedUtil.isLogged(mContext)) {
            viewToDisplay = FEED_VIEW_INDEX;
        } else {
            viewToDisplay = LOGIN_VIEW_INDEX;
        }

        if (viewToDisplay != mSwitcher.getDisplayedChild()) {
            mSwitcher.setDisplayedChild(viewToDisplay);
            if (viewToDisplay == LOGIN_VIEW_INDEX && mPinterestListener != null) {
                mPinterestListener.resetSate();
            }
        } else {
            // no switch was made
            viewToDisplay = -1;
        }

        return viewToDisplay;
    }

    public void onDisplay() {
        checkAccount();
        
    }

    public void setPinterestListener(PinterestListener listener) {
        mPinterestListener = listener;
    }
}
