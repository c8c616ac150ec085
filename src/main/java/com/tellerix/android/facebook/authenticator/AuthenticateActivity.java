/*
 * Acts as the account-authenticator screen. It logs in to Facebook and exchanges the dialog's
 * token for a long-lived one. It stores that token on an account of this app's type, schedules
 * periodic sync and returns the account name, type and token to AccountManager. authFacebook first
 * adds the system Facebook account if it is allowed and missing: always on platforms before Ice
 * Cream Sandwich, and on later ones only when the contacts provider lists the Facebook app as
 * unrestricted. That setup runs on a worker thread, and its result returns through
 * onActivityResult into authINQFacebook, which is also the direct path in every other case.
 */
package com.tellerix.android.facebook.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.tellerix.android.facebook.R;
import com.tellerix.android.facebook.activities.ContactsSyncOptionsActivity;
import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.syncadapter.SyncService;
import com.tellerix.android.social.merge.ContactSynchronizerOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

public class AuthenticateActivity extends AccountAuthenticatorActivity {
	public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";

	private Facebook mFacebook;
	private String mAuthToken;
	
    private final static String FACEBOOK_ACCOUNT_TYPE = "com.facebook.auth.login";
    private final static String CONTACTSPROVIDER_PACKAGENAME = "com.android.providers.contacts";
    private final static String KATANA_PACKAGENAME = "com.facebook.katana";
    
    /**
     * Request code for the system account setup. Any other request code is treated as the Facebook
     * login result.
     */
    private final static int ADD_FACEBOOK_ACCOUNT_ACTIVITY_CODE = 1;

	private static final String TAG = AuthenticateActivity.class
			.getSimpleName();
	
    /**
     * Controls whether ContactsSyncOptionsActivity is launched after a successful login.
     */
    private static boolean RUN_CONTACTS_SYNC_ACTIVITY = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		authFacebook();
	}

	/**
	 * setAccountAuthenticatorResult hands the extras to AccountManager, which receives them when
	 * the activity finishes.
	 */
	protected void finishAuthenticating(Intent intent) {
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
	    Log.d(TAG,"onActivityResult("+requestCode+", "+resultCode+")");
	    super.onActivityResult(requestCode, resultCode, data);
	    // Whatever the system account setup returned, login continues with authINQFacebook.
	    if (ADD_FACEBOOK_ACCOUNT_ACTIVITY_CODE == requestCode) {
	        authINQFacebook();
	    } else {
	        Log.d(TAG, "result from FB SSO. request: "+requestCode+", result: "+resultCode);
	        // A Facebook object is created if none exists, so authorizeCallback has a receiver.
	        if(mFacebook==null)
	            mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	        mFacebook.authorizeCallback(requestCode, resultCode, data);
	    }
    }

	/**
	 * Reuses the first account of this app's type or adds one with no password. It then stores the
	 * token under a token type equal to the account type, schedules periodic sync and broadcasts
	 * that the account was created.
	 */
	private void saveAccount(String authToken) {		
	    final AccountManager mAccountManager = AccountManager.get(this);
	    
        Account mAccount = getAccount();
        
        if(mAccount == null){
            mAccount = new  Account("Facebook for SO.HO","com.tellerix.android.facebook");
            mAccountManager.addAccountExplicitly(mAccount, null, null);
        }
        
        mAccountManager.setAuthToken(mAccount, "com.tellerix.android.facebook", authToken);
		

		SyncService.setUpPeriodicSync(getApplicationContext());
		
		getApplicationContext().sendBroadcast(new Intent("inq_facebook_account_created"));
	}	

    /**
     * Returns the first account of this app's type, or null when there is none. If several exist,
     * only index 0 is used.
     */
    private Account getAccount() {
        final AccountManager mAccountManager = AccountManager.get(this);
        final Account[] mAccounts = mAccountManager.getAccountsByType("com.tellerix.android.facebook");
        
        Account mAccount = null;
        if(mAccounts!=null && mAccounts.length!=0)
        {
            mAccount = mAccounts[0];
        }
        
        return mAccount;
    }
	
    /**
     * Get result listener
     *
     */
    interface GetResultListener{
        void progessing();
        void problem(Exception e, String msg);
    }

    /**
     * getResult blocks until the account manager answers, so this must run off the main thread.
     * authFacebook calls it from its own thread.
     */
    private void addFacebookAccount(final GetResultListener _getResultListener) {
        final AccountManager am = AccountManager.get(AuthenticateActivity.this);
        final AccountManagerFuture<Bundle> amf = am.addAccount(FACEBOOK_ACCOUNT_TYPE, FACEBOOK_ACCOUNT_TYPE, null, null, null, null, null);
        
        try {
            Bundle resp = amf.getResult();
            // No activity is passed to addAccount, so the response carries the setup Intent, which
            // is started here with the account request code.
            Intent amIntent = (Intent)resp.get("intent");
            startActivityForResult(amIntent, ADD_FACEBOOK_ACCOUNT_ACTIVITY_CODE);
            _getResultListener.progessing();
        } catch (OperationCanceledException oce) {
            // A cancelled setup is only reported to the listener. Login does not follow.
            _getResultListener.problem(oce, "The authentication process was cancelled (by the user?)");
            Log.e(TAG, "OperationCanceledException", oce);
        } catch (AuthenticatorException ae) {
            // If the authenticator fails, login goes ahead without the system account.
            Log.e(TAG, "Couldn't add the Facebook Account, trying to add the INQ Facebook account anyway...");
            authINQFacebook();
            _getResultListener.progessing();
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
            _getResultListener.problem(ioe, "A I/O (network?) problem occurred.");
        }
    }
    
    private boolean facebookAccountExists(){
        final AccountManager am = AccountManager.get(AuthenticateActivity.this);
        Account[] accounts = am.getAccountsByType(FACEBOOK_ACCOUNT_TYPE);
        
        return (accounts.length != 0);
    }

	private void authFacebook() {
	    // The system account is added only when allowed and absent. In every other case login
	    // starts at once.
	    if(shouldAddFacebookAccount() && !facebookAccountExists() ){
	        new Thread(){
	            public void run() {
	    	        // prepare gives this worker thread a message queue, and loop then runs it.
	    	        Looper.prepare();
	    	        addFacebookAccount(new GetResultListener(){

	                    public void progessing() {
	                        Log.d(TAG, "GetResultListener progressing");
	                    }

	                    public void problem(Exception e, String msg) {
	                        Log.e(TAG, msg, e);
	                    }});
	                Looper.loop();
	            }
	        }.start();
	    }else{
	        Log.i(TAG, "Not adding FB account");
	        authINQFacebook();
	    }
    }
	
    private boolean shouldAddFacebookAccount(){
        // On Ice Cream Sandwich and later the decision depends on the contacts provider whitelist.
        // Earlier versions always add the account.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            return isKatanaWhitelisted();
        else
            return true;
    }

	/**
	 * Reads the contacts provider's "unrestricted_packages" array resource and returns true when a
	 * string entry equals the Facebook app's package name. It returns false if the provider or the
	 * array is missing, or if no entry matches.
	 */
	private boolean isKatanaWhitelisted(){
	    boolean isRestrictedEnabled = false;
	    PackageManager packageManager = getApplicationContext().getPackageManager();
	    
	    try {
            Resources res = packageManager.getResourcesForApplication(CONTACTSPROVIDER_PACKAGENAME);
            if ( res != null ) {
                int unrestricted_id = res.getIdentifier("unrestricted_packages", "array", CONTACTSPROVIDER_PACKAGENAME);
                if ( unrestricted_id != 0 ) {
                    TypedArray array = res.obtainTypedArray ( unrestricted_id );
                    loop:
                        for( int i = 0; i < array.length(); i ++ ) {
                        TypedValue value = new TypedValue();
                        array.getValue( i, value );
                        // Non-string entries are skipped. A match leaves the loop at once through
                        // the labelled break, and the array is recycled either way.
                        switch( value.type ) {
                        case TypedValue.TYPE_STRING:
                            if( KATANA_PACKAGENAME.equals( value.coerceToString() ) ) {
                                isRestrictedEnabled = true;
                                break loop;
                            }
                            break;
                        }
                    }
                    array.recycle();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

	    return isRestrictedEnabled;
	}

    private void authINQFacebook() {
        // Sync is paused before login. The Continue button in ContactsSyncOptionsActivity resumes
        // it.
        ContactSynchronizerOptions.pauseSync(this);
		/*
		 * Login with your app id below
		 */
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    
        
		mFacebook.authorize(this, FacebookWebAPI.PERMISSIONS, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				Log.d(TAG, "Facebook authorization successful");
				// This is the token from the dialog. The task below receives it and replaces it
				// with the exchanged token.
				mAuthToken = mFacebook.getAccessToken();
				
				new  AsyncTask<String, Void,String>() {
				    
				    private ProgressDialog mProgress;

                    @Override
                    protected void onPreExecute() {  
                        mProgress = new ProgressDialog(AuthenticateActivity.this);
                        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mProgress.setMessage("Loading...");
                        // The dialog cannot be cancelled, so the user waits until onPostExecute
                        // dismisses it.
                        mProgress.setCancelable(false);
                        mProgress.show();
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        String accessToken = null;
                        Log.d(TAG, "asking for long-live token");
                        Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
                        Bundle parameters = new Bundle();
                        parameters.putString("client_id", "YOUR_FACEBOOK_APP_ID");
                        parameters.putString("client_secret", "YOUR_FACEBOOK_APP_SECRET");
                        parameters.putString("grant_type", "fb_exchange_token");
                        // The token is URL-decoded before it is sent as fb_exchange_token.
                        parameters.putString("fb_exchange_token",URLDecoder.decode( params[0]));

                        try {
                          // A URL or network failure is only logged and leaves accessToken null,
                          // which onPostExecute treats as failure.
                          String tokenRes = facebook.request("oauth/access_token", parameters);
                          accessToken = parseFacebookTokenRespoce(tokenRes);
                         
                        } catch (MalformedURLException e) {
                          Log.e(TAG, "MalformedURLException", e);
                          
                        } catch (IOException e) {
                          Log.e(TAG, "IOException", e);
                        }
                      
                         
                        return accessToken;
                    }

                    /**
                     * Extracts the access_token value from the form-encoded token response.
                     */
                    private String parseFacebookTokenRespoce(String tokenRes) {
                        String accessToken = null;
                        if(tokenRes!=null) {
                            // For the response "access_token=abc&expires=60", the split gives two
                            // parts and the first yields "abc". A null response, or one with no
                            // access_token part, returns null.
                            String[] args = tokenRes.split("&");
                           
                            for (String arg : args)
                              if (arg.startsWith("access_token=")) {
                                int acccessTokenLength = "access_token=".length();
                                return  arg.substring(acccessTokenLength, arg.length());
                              }
                        }
                        return accessToken;
                    }
                  

                    protected void onPostExecute(String accessToken) {
                        mProgress.dismiss();
                        // A null token becomes a DialogError passed to the listener's onError,
                        // which shows the no-connection alert.
                        if(accessToken==null){
                            mAuthToken = null;
                            DialogError dialogError = new DialogError("Failed to get long live access token", -1, null);
                            onError(dialogError);
                          } else {
                              mAuthToken = accessToken;
                              saveAccount(mAuthToken);
                              
                              if(RUN_CONTACTS_SYNC_ACTIVITY){
                                // Launch the Contacts Select Activity to configure Contacts Sync
                                Intent contactSyncintent = new Intent(getApplicationContext(), 
                                        ContactsSyncOptionsActivity.class);
                                startActivity(contactSyncintent);
                              }
          
                              // These extras become the AccountManager result: the same fixed name
                              // and type that saveAccount uses, plus the long-lived token.
                              final Intent intent = new Intent();
                              intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, "Facebook for SO.HO");
                              intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.tellerix.android.facebook");
                              intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthToken);
                              finishAuthenticating(intent);
                          }
                    }
				}.execute(mAuthToken);
              
			}

			// A Facebook error or a cancel closes the screen directly. A dialog error first shows
			// the no-connection alert.
			public void onFacebookError(FacebookError error) {
				Log.d(TAG, "FB Error " + error.getMessage());
				finish();
			};

			public void onError(DialogError error) {
				Log.d(TAG, "error " + error.getMessage());
				showNoConnectionDialog();
				
			};

			public void onCancel() {
				Log.d(TAG, "Action Canceled");
				finish();
			}

			
		});
	}
	
	/**
	 * The alert cannot be cancelled, so the activity finishes only when OK is pressed.
	 */
	public void showNoConnectionDialog() {
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.no_connection_dialog_title);
        dialogBuilder.setMessage(R.string.no_connection_dialog_message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit once the error message is acknowledged
                AuthenticateActivity.this.finish();
            }
        });
        
        final AlertDialog noConnectionDialog = dialogBuilder.create();
        noConnectionDialog.show();  
    }
}
