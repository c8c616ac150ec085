package com.tellerix.android.foursquare.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tellerix.android.facebook.R;

/**
 * 
 * This class displays the initial foursquare activity with the login button and skip button. 
 * 
 * 
 */
public class AuthenticateActivity extends AccountAuthenticatorActivity {
	private static final String TAG = AuthenticateActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Request code for the sign-in web step; results with any other code just finish this
	 * activity.
	 */
	private static final int ADD_FOURSQUARE_ACCOUNT_ACTIVITY_CODE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		//--- Load the layout:  First, remove the title bar, then set the layout...
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature throws once content has been set, so it must stay before
		// setContentView.
		setContentView(R.layout.foursquaresignin);

		//--- The CONTINUE button...
		final Button continueButton = (Button) findViewById(R.id.continue_button);

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(Intent.ACTION_VIEW, null, AuthenticateActivity.this, FoursquareAuthActivity.class);
		        startActivityForResult(intent, ADD_FOURSQUARE_ACCOUNT_ACTIVITY_CODE);        
			}
		});


		//--- The SKIP button...
		final Button skipButton = (Button) findViewById(R.id.skip_button);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				shutdown(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		
		shutdown(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (ADD_FOURSQUARE_ACCOUNT_ACTIVITY_CODE == requestCode){
			
			if(Activity.RESULT_OK  == resultCode){
				
				//--- If the authentication success, we retrieve the authtoken and save the account.... 
				String authtoken = (String) data.getCharSequenceExtra(AccountManager.KEY_AUTHTOKEN);
				
				if(TextUtils.isEmpty(authtoken)){
					shutdown(false);
				} else{
					saveAccount(authtoken);
					finishAuthenticating(authtoken);
				}
				
			} else if(Activity.RESULT_CANCELED == resultCode){
				
				// data is null when the web step finished without setting a result, so the flag is
				// only read when an intent came back.
				if(null != data 
						&& data.getBooleanExtra("com.tellerix.android.foursquare.authenticator.EXITING_STEP_BY_BACK_KEY", false)){
					shutdown(true);
				} else {
					shutdown(false);
				}
			}
			
		} else{
			shutdown(false);
		}
		
		
	}
	
	/**
	 * To finish this authentication activity 
	 * @param bBackKeyPressed whether the user left this step with the back key
	 */
	private void shutdown(boolean bBackKeyPressed)
	{
		//--- When a user pressed the back key in this activity, we set the result to the account manager...
		if(bBackKeyPressed){
			//--- Set the result that should have return to the account manager...
			Intent resultIntent = new Intent()
										.putExtra("com.tellerix.android.foursquare.authenticator.EXITING_STEP_BY_BACK_KEY", true);
			// Only the back-key path hands a bundle to the account manager; every other exit
			// finishes without an authenticator result.
			setAccountAuthenticatorResult(resultIntent.getExtras());
		}
		
		finish();
	}


	/**
	 * After successful foursquare account authentication, 
	 * we are creating a new intent with results
	 * containing the token.  The intent is then set as the result on the AccountManager
	 * and the activity is finished.
	 * 
	 * @param authToken
	 */
	private void finishAuthenticating(String authToken) 
	{
		//--- Prepare the return value...
		final Intent intent = new Intent() {{
			// Name and type must match those used in saveAccount, or the result names an account
			// that was never stored.
			putExtra(AccountManager.KEY_ACCOUNT_NAME, "Foursquare for INQ Mobile");
			putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.tellerix.android.foursquare");
			putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
		}};

		// Set before finish, which is when the authenticator result is delivered to the account
		// manager.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * This method saves the foursquare account on the phone.
	 * 
	 * Foursquare for INQ account is unique: the first existing account is reused,
	 * otherwise a new one is added. 
	 * 
	 * @param authtoken the authtoken from the foursquare authentication server
	 */
	private void saveAccount(String authtoken)
	{
		String accountType = "com.tellerix.android.foursquare";
		String accountDisplayedToUser = "Foursquare for INQ Mobile";

		// Stays true for an existing account; it turns false only when addAccountExplicitly fails,
		// and then no token is stored.
		Boolean bAccountExists = true;

		AccountManager am = AccountManager.get(AuthenticateActivity.this);
		Account pertinentAccount = null;

		Account[] inqFSaccounts = am.getAccountsByType(accountType);

		if ((null == inqFSaccounts) || (0 == inqFSaccounts.length)) {

			pertinentAccount = new Account(accountDisplayedToUser, accountType);
			// Created with no password and no user data; the token is the only credential kept.
			bAccountExists = am.addAccountExplicitly(pertinentAccount, null, null);                
		} else {
			// With several accounts of this type, only the first one gets the token.
			pertinentAccount = inqFSaccounts[0];
		}

		if (bAccountExists) {
			am.setAuthToken(pertinentAccount, accountType, authtoken);
		}
	}
}
