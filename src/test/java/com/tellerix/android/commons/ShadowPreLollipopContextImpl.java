package com.tellerix.android.commons;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent, whatever the app targets; Android refuses
 * them only for apps that target 21 or later. This app targets 19 and sends its downloads as
 * implicit intents, so this shadow applies Android's rule.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowPreLollipopContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication() == null
				|| RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}
}
