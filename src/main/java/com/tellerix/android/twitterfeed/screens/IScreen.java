/*
 * Base for screens that share the hosting Activity and a ScreenSwitcher for navigation; each
 * subclass builds its UI in initView from an already inflated root view.
 */
package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;

public abstract class IScreen {

	private final Activity mActivity;
	private final ScreenSwitcher mScreenSwitcher;

	/**
	 * Returns the Activity itself, not the application context.
	 */
	public Activity getAppContext() {
		return mActivity;
	}
	
	public ScreenSwitcher getScreenSwitcher() {
		return mScreenSwitcher;
	}

	public IScreen(Activity activity, ScreenSwitcher screenSwitcher) {
		mActivity = activity;
		mScreenSwitcher = screenSwitcher;
	}

	public abstract void initView(View rootView, LayoutInflater inflater);

}
