/*
 * Passes on every broadcast it receives by starting AccountListenerService with an intent that
 * carries the same action, so the service decides what to handle.
 */
package com.tellerix.android.facebook.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountListenerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        context.startService(new Intent(context, AccountListenerService.class) {
            {
                setAction(intent.getAction());
            }
        });
    }
}
