/*
 * Concrete form of LoginView. On the first onFinishInflate it inflates instagram_login_layout into
 * itself and attaches a click listener to login_button that calls handleLoginClicked. XML
 * inflation reaches onFinishInflate through the framework; views made in code should come from a
 * build method, which calls it directly.
 */
package com.tellerix.android.instagram.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tellerix.android.instagram.R;

public final class LoginView_ extends LoginView {

	private Context context_;
    private boolean mAlreadyInflated_ = false;

    public LoginView_(Context context) {
        super(context);
        init_();
    }

    public LoginView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public LoginView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
    	View view_login_button = findViewById(R.id.login_button);
        // If the layout lacks login_button, nothing is wired and the view has no login action.
        if (view_login_button != null) {
            view_login_button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    handleLoginClicked();
                }

            });
        }
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second call from inflating the layout again and attaching a listener to
        // a second button.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.instagram_login_layout, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Each overload matches one constructor; the explicit onFinishInflate call is what inflates
     * the layout for a view not created from XML.
     */
    public static LoginView build(Context context) {
        LoginView_ instance = new LoginView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static LoginView build(Context context, AttributeSet attrs) {
        LoginView_ instance = new LoginView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static LoginView build(Context context, AttributeSet attrs, int defStyle) {
        LoginView_ instance = new LoginView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }
	
}
