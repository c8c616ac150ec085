/*
 * Sign-in prompt: a tap on login_button records the login in analytics, if any were set, and then
 * starts the Instagram authentication activity from this view's context.
 */
package com.tellerix.android.instagram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.tellerix.android.instagram.InstagramAnalytics;
import com.tellerix.android.instagram.authentication.InstagramAuthActivity_;

@EViewGroup(resName = "instagram_login_layout")
public class LoginView extends RelativeLayout {

	private InstagramAnalytics mAnalytics;
	
	public LoginView(Context context) {
		super(context);
	}
	
	public LoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Click(resName = "login_button")
	void handleLoginClicked() {
		// Analytics are optional; without setAnalytics, the tap still starts authentication.
		if (mAnalytics != null) {
			mAnalytics.trackLogin();
		}
		InstagramAuthActivity_.intent(getContext()).start();
	}
	
	public void setAnalytics(InstagramAnalytics analytics) {
		mAnalytics = analytics;
	}
	
}
