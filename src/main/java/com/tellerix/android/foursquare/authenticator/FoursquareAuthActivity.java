package com.tellerix.android.foursquare.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerix.android.facebook.R;

import java.util.List;

/**
 * 
 * Displays the foursquare URL in a webview.  A user logs in to to foursquare with their credentials
 * then allows Foursquare for INQ to access their account.
 * 
 * 
 */
public class FoursquareAuthActivity extends Activity {
	private static final String TAG = FoursquareAuthActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	private ProgressDialog mProgressDialog;
	private WebView mWebView;
	private View mErrorView;
	private boolean mLoadError = false;
	private FoursquareOAuth oauth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		oauth = new FoursquareOAuth(this);
		
		// Stays up until the first page finishes or a load error is reported.
		mProgressDialog = ProgressDialog.show(FoursquareAuthActivity.this, "", 
				getString(R.string.foursquareAuthLoading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mErrorView = doInitializeErrorView();
		
		mWebView = new WebView(this);

		//--- Enable javascript...
		mWebView.getSettings().setJavaScriptEnabled(true);

		//--- Make sure we can focus on the textboxes to enter the credentials...
		mWebView.setFocusable(true);
        mWebView.requestFocus(View.FOCUS_DOWN);
		// Pulls focus to the WebView on touch so page text fields take keyboard input; returning
		// false lets the WebView still handle the touch.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri requestUri = Uri.parse(url);
				
				if(requestUri == null){
					return false;
				}
				
				//--- If the callback Uri came back..., the token in the url
				if( oauth.getCallbackUri().getScheme().equals(requestUri.getScheme()) ){
					final String token = oauth.getAccessToken(url); 
					
					if (token != null)
					{
						finishAuthenticating(token);
						return true;
					}
					shutdown(false);
					return false;
				}
			
				final List<String> paths = requestUri.getPathSegments();
				
				//--- We want to catch foursquare log out links...
				if(!requestUri.getScheme().equals("market") && "foursquare.com".equalsIgnoreCase(requestUri.getHost())){
					if(paths == null || paths.size()==0)
					{
						view.loadUrl( oauth.getAuthenticationURL() );
						return true;
					}
					else if(paths.get(0).equalsIgnoreCase("logout"))
					{
						// Returning false lets the WebView load the page itself.
						return false;
					}
					else if(paths.get(0).equalsIgnoreCase("login") || 
							(paths.size()>1 && 
								( ( paths.get(0).equalsIgnoreCase("touch") && paths.get(1).equalsIgnoreCase("login") ) || 
								  ( paths.get(0).equalsIgnoreCase("oauth2") && paths.get(1).equalsIgnoreCase("authorize") ) ) ) ) //in touch mode/login
					{
						//--- Login pages are loaded in the webview...
					}
					else{
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					}
					
				}else {
					//--- Market links and other hosts are opened outside the webview...
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					} catch (Exception e) {
					}
				}
				return false;
			}

			/**
			 * Dismisses the loading dialog and shows the loaded page...
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				// After an error, pages finishing later must not replace the error view; the flag
				// is cleared by retry and by back navigation.
				if(!mLoadError){
					Uri mUri = Uri.parse(url);
					List<String> pathSegment = mUri.getPathSegments();
					//--- Display the keyboard if the user did not remember the credentials.
					if((null != pathSegment && 0 != pathSegment.size() && 1 == pathSegment.size() && pathSegment.get(0).equalsIgnoreCase("login")) ||
							(1 < pathSegment.size() && pathSegment.get(0).equalsIgnoreCase("touch") && pathSegment.get(1).equalsIgnoreCase("login"))){
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
					}
					mProgressDialog.dismiss();
					mErrorView.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					// The error view may have replaced the content, so the WebView is set back as
					// content.
					setContentView(mWebView);
				}
			}
			
			/**
			 * Handle web errors
			 */
			@Override
			public void onReceivedError ( WebView view, int errorCode, String description, String failingUrl ){
				Button btnRetry;
				ProgressBar pbar;
				
				pbar = (ProgressBar) mErrorView.findViewById(R.id.RetryProgress);
				btnRetry = (Button) mErrorView.findViewById(R.id.RetryButton);
				
				mErrorView.setVisibility(View.VISIBLE);
				pbar.setVisibility(View.INVISIBLE);
				btnRetry.setVisibility(View.VISIBLE);

				// fill in error message
				TextView txtErrCode = (TextView) mErrorView.findViewById(R.id.WebErrorCode);
				txtErrCode.setText( "HTTP Error Code: " + errorCode + " " + description);			
				
				//Hide the loading dialog
				mProgressDialog.dismiss();

				// Show failed message
				mLoadError = true;
				setContentView(mErrorView);
			}
		});
        // The WebView is content from the start, hidden behind the loading dialog until the first
        // page ends.
        setContentView(mWebView);
		String url = "";
		
		url = oauth.getAuthenticationURL();

		mWebView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		this.shutdown(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// Back steps through page history first; only with no history does super run, which
			// leads to onBackPressed and a back-key exit.
			if(mWebView.canGoBack()){
				mWebView.goBack();
				// Cleared so the next finished page swaps the error view back out.
				mLoadError = false;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * After successful foursquare authentication, 
	 * we are creating a new intent with results
	 * containing the token.  The intent is then set as the result of this activity
	 * and the activity is finished.
	 * 
	 * @param token
	 */
	protected void finishAuthenticating(String token) 
	{
		//--- Prepare the return value...
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, token );
		
		setResult(RESULT_OK, intent);

		finish();
	}
	
	/**
	 * To finish this authentication activity 
	 * @param bBackKeyPressed whether the user left this step with the back key
	 */
	private void shutdown(boolean bBackKeyPressed)
	{
		//--- When a user pressed the back key in this activity, we set the result for the calling activity...
		if(bBackKeyPressed){
			Intent resultIntent = new Intent()
										.putExtra("com.tellerix.android.foursquare.authenticator.EXITING_STEP_BY_BACK_KEY", true);
			// AuthenticateActivity reads this flag to tell a back-key exit from a skip; without it
			// the result is RESULT_CANCELED with null data.
			setResult(RESULT_CANCELED, resultIntent);
		}
		
		finish();
	}
	
	/**
	 * Handles Error message when there is a web error
	 * 
	 * @return View The view that should display for a failure
	 */
	private View doInitializeErrorView()
	{
		LayoutInflater factory;
		LinearLayout.LayoutParams layoutParams;
		View view;
		Button RetryButton;
		
		factory = this.getLayoutInflater();
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);		
		view = factory.inflate(R.layout.errwebview, (ViewGroup) findViewById(R.id.errViewLayout));
		view.setLayoutParams(layoutParams);
		
		RetryButton = (Button)view.findViewById(R.id.RetryButton);
	    RetryButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					ProgressBar pbar;
					pbar = (ProgressBar) view.findViewById(R.id.RetryProgress);
					pbar.setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					
					// Cleared before reload so the reloaded page replaces the error view.
					mLoadError = false;
					mWebView.reload();
				}
			}
		);

	    // Hidden until onReceivedError shows it.
	    view.setVisibility(View.GONE);
		return view;
	}
}
