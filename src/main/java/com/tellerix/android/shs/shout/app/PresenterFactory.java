/*
 * Builds one Facebook presenter and one Twitter presenter together and hands out the one that
 * matches the selected network. Both share the static draft in Presenter, and building them
 * recomputes the shared panel width. Their camera state is saved and restored as two nested
 * bundles, so the two presenters' identical keys do not collide.
 */
package com.tellerix.android.shs.shout.app;

import android.content.Context;
import android.os.Bundle;

import com.tellerix.android.shs.shout.ShoutAnalytics;
import com.tellerix.android.shs.shout.data.Shout;

/**
 * Implemented according to Simple Factory Pattern
 * 
 */
public class PresenterFactory {
    private static final String STATE_KEY_FB_PRESENTER = "fbPresenter";
    private static final String STATE_KEY_TW_PRESENTER = "twPresenter";
    
    private Presenter mFBPresenter;
    private Presenter mTWPresenter;

    public PresenterFactory(IFragmentView ifragmentView, Context context, ShoutAnalytics analytics) {
        
        mFBPresenter = new FacebookPresenter(ifragmentView, context, analytics);
        mTWPresenter = new TwitterPresenter(ifragmentView, context, analytics);
    }

    Presenter getPresenter(Shout.ShoutNetworksEnum network) {
        // Any value other than SHOUT_FACEBOOK, null included, selects the Twitter presenter.
        return ((network == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK) ? mFBPresenter : mTWPresenter);
    }
    
    public void restoreState(Bundle savedInstanceState) {
        // This expects a bundle written by saveState, since each presenter is given its own nested
        // bundle.
        mFBPresenter.restoreState(savedInstanceState.getBundle(STATE_KEY_FB_PRESENTER));
        mTWPresenter.restoreState(savedInstanceState.getBundle(STATE_KEY_TW_PRESENTER));
    }
    
    public void saveState(Bundle outState) {
        Bundle fbState = new Bundle();
        mFBPresenter.saveState(fbState);
        Bundle twState = new Bundle();
        mTWPresenter.saveState(twState);
        
        outState.putBundle(STATE_KEY_FB_PRESENTER, fbState);
        outState.putBundle(STATE_KEY_TW_PRESENTER, twState);
    }
}
