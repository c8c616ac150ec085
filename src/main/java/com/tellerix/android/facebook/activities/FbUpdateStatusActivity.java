/*
 * Lets the user type and post a status, prefilled from a share intent's text or from text saved
 * before the activity was recreated. onCreate only restores saved text into mMsg. The layout and
 * views are created in onCreateAuthenticated, so the view fields are null until that override has
 * run. Share disables its button, shows the spinner and posts asynchronously. The listener then
 * returns to the UI thread to hide the spinner, and either finishes on success or re-enables Share
 * on failure.
 */
package com.tellerix.android.facebook.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tellerix.android.facebook.R;
import com.tellerix.android.facebook.data.OnRefreshListener;

public class FbUpdateStatusActivity extends FacebookAuthenticatedActivity
		implements View.OnClickListener{
	private static final String STATUS = "Status";
	/**
	 * Text to prefill. It is restored from saved state in onCreate and cleared in onDestroy.
	 */
	private String mMsg;
 
	private EditText mStatusET;
	private Button mShareBtn;
	private Button mCancelBtn;
	
	protected ProgressBar mProgressBar;
	
	static final String TAG = FbUpdateStatusActivity.class.getSimpleName();

	@Override
	public void onClick(View v) {
		if (R.id.share == v.getId()) {
			// Clicks on Share do nothing while mFacebookLib is null.
			if (mFacebookLib != null) {
				String text = mStatusET.getText().toString(); 
				if (text.length() > 0) {
					Log.d(TAG, "Updating status");
					// Disabling Share prevents a second post while one is pending. Only the
					// failure callback enables it again.
					mShareBtn.setEnabled(false);
					startProgressSpinner();
					mFacebookLib.postStatusAsync(text, mStatusPublishListener);
					
				} else {
					// Empty text only shows a toast; nothing is posted.
					Toast.makeText(getApplicationContext(), getString(R.string.emptystatus), Toast.LENGTH_SHORT).show();
				}
			}
			
		} else if (R.id.cancel == v.getId()) {
			finish();
		}
		
	} 
	
	void startProgressSpinner() {
		mProgressBar.setVisibility(View.VISIBLE);	
	}
	
	void stopProgressSpinner() {
	     mProgressBar.setVisibility(View.INVISIBLE);	
	}
	
	private OnRefreshListener mStatusPublishListener = new OnRefreshListener() {

		public void OnSuccess() {
			
			// View changes go through runOnUiThread because the async post may report from another
			// thread.
			runOnUiThread(new Runnable() {
			     public void run() {
			    	stopProgressSpinner();
					Toast.makeText(getApplicationContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();
					finish();
			     }
			});
			
		}

		public void OnFailure(Throwable exception) {
			
			runOnUiThread(new Runnable() {
			     public void run() {
			    	stopProgressSpinner();
			    	mShareBtn.setEnabled(true);
					Toast.makeText(getApplicationContext(), getString(R.string.fb_status_update_failed), Toast.LENGTH_SHORT).show();
			     }
			});
		}
		

	};
	
	
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		 
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only a recreated activity has saved state. On a first start mMsg stays null, which lets
		// the share intent fill the box.
		if(savedInstanceState!=null)
			mMsg = savedInstanceState.getString(STATUS);	
	
		}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mMsg = null;
	}



	@Override
	public void onCreateAuthenticated() {
	
		setContentView(R.layout.fb_share_status);
		
		mShareBtn = (Button) findViewById(R.id.share);
		mShareBtn.setOnClickListener(this);
		
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(this);
		
		mStatusET = (EditText) findViewById(R.id.status);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_circular);
		
		
		Intent intent = getIntent();
		String action = intent.getAction();
	
		// EXTRA_TEXT is used only for ACTION_SEND when no saved text exists, so text kept from a
		// recreation wins over the shared text.
		if ((mMsg==null) && (action != null ) && ( Intent.ACTION_SEND.equals(action) )){
		  
			mMsg = intent.getExtras().getString(android.content.Intent.EXTRA_TEXT);

			if (mMsg != null) {
			mStatusET.setText (mMsg);   
		}
				
	}
		else if (mMsg != null) {
			mStatusET.setText (mMsg);	
		}
	}
	


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// mStatusET is null if the layout was never built, and then no text is saved.
		if(mStatusET!=null)
			savedInstanceState.putString(STATUS, mStatusET.getText().toString());
	    super.onSaveInstanceState(savedInstanceState);
	}

	
	@Override
	public void onAuthenticationFailure(int reasonCode, String message){
		super.onAuthenticationFailure(reasonCode, message);
		// After the base class handles a failed authentication, the screen closes.
		finish();
	}


  
}
