package com.tellerix.android.shs.shout;

import android.content.ComponentName;
import android.content.Intent;

import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.host.SystemHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android hands a started service a copy of its intent, parceled when startService is called;
 * Robolectric records the caller's own object. The shout puts its draft in the intent and empties
 * the draft right after, so the copy is made here, at the call, as the binder would.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowParcelingContextImpl extends ShadowPreLollipopContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		return super.startService(SystemHost.copy(service));
	}
}
