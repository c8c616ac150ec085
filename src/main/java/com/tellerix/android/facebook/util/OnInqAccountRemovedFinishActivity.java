/*
 * Finishes an activity once no accounts of the "com.tellerix.android.facebook" type remain on the
 * device. The constructor registers a receiver for account-change broadcasts on that activity, and
 * the receiver re-checks the accounts of that type on every change. stop() unregisters the
 * receiver; it must be called once before the activity goes away, because a second call throws.
 */
package com.tellerix.android.facebook.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * If the INQ Facebook account is removed while the activity is running
 * it needs to be closed.
 */
public class OnInqAccountRemovedFinishActivity {

	
	private Activity mActivityToFinish;
	private BroadcastReceiver mReceiver;
	
	
	public OnInqAccountRemovedFinishActivity(Activity activityToFinish){
		// Fails at once because the receiver must be registered on, and later finish, this
		// activity.
		if(activityToFinish == null)
			throw new IllegalArgumentException("activity can not be null!");
		this.mActivityToFinish = activityToFinish;
		this.mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())){
					boolean doesExist = accountExists(context);
					if(!doesExist){
						mActivityToFinish.finish();
					}
				}
			}
			public boolean accountExists(Context context){
				// An empty result means the account was removed, so the activity is finished.
				Account [] account = AccountManager.get(context).getAccountsByType("com.tellerix.android.facebook");
				return account.length == 0 ? false : true;
			}
			
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
		activityToFinish.registerReceiver(mReceiver, filter);
	}
	public void stop(){
		mActivityToFinish.unregisterReceiver(mReceiver);
	}
}
