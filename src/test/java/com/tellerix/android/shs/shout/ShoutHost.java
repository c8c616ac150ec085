package com.tellerix.android.shs.shout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import android.accounts.Account;
import android.app.Activity;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.providers.contacts.ContactsStandInProvider;
import com.android.providers.media.MediaStandInProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.tellerix.android.facebook.data.DBOpenHelper;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.provider.INQFacebookContentProvider;
import com.tellerix.android.shs.shout.activities.ShoutActivity;
import com.tellerix.android.shs.shout.app.Presenter;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.host.SystemHost;

/**
 * Plays the Android host for the shout tests: signs in as the sign-in stand-ins leave an account,
 * registers the providers the device would have, and runs the services the app starts, each on the
 * copy of its intent made through a Parcel at the start (ShadowParcelingContextImpl).
 */
final class ShoutHost {

	static final String FB_TYPE = "com.tellerix.android.facebook";
	static final String TW_TYPE = "com.tellerix.android.social.twitter";

	private ShoutHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The Facebook account the sign-in leaves: its token authorizes the local Graph server. */
	static void signInFacebook(String token) {
		Account account = new Account("Facebook for SO.HO", FB_TYPE);
		AccountManager am = AccountManager.get(app());
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, FB_TYPE, token);
	}

	/** The Twitter account the OAuth sign-in leaves, with both of its tokens. */
	static void signInTwitter() {
		Account account = new Account("Twitter for SO.HO", TW_TYPE);
		AccountManager am = AccountManager.get(app());
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, TW_TYPE + ".auth_token", "tw-token");
		am.setAuthToken(account, TW_TYPE + ".secret_token", "tw-secret");
	}

	/** Each test is a fresh app process: no draft, Facebook store or logout observer, or Twitter client is left from an earlier one. */
	static void newProcess() throws Exception {
		Field draft = Presenter.class.getDeclaredField("sShout");
		draft.setAccessible(true);
		draft.set(null, new Shout());
		Field databases = DBOpenHelper.class.getDeclaredField("sDatabases");
		databases.setAccessible(true);
		((Map<?, ?>) databases.get(null)).clear();
		// The provider the manifest started with this test opened the cached store: it starts again on a new one.
		Robolectric.setupContentProvider(INQFacebookContentProvider.class, "com.tellerix.android.facebook.provider");
		Field logout = FacebookLib.class.getDeclaredField("sLogoutListener");
		logout.setAccessible(true);
		logout.set(null, null);
		TwitterContext.setDB(null);
		TwitterContext.setTwitterWebApi(null);
		TwitterContext.setCurrentUser(null);
	}

	/**
	 * The shout screen as another app starts it, for one network ("facebook" or "twitter"): the
	 * implicit launch intent, resolved through the manifest's filter.
	 */
	static ActivityController<ShoutActivity> openShout(String network) {
		Intent intent = new Intent(ShoutActivity.ACTION_LAUNCH_SHOUT_WITHOUT_DATA).addCategory(network);
		ResolveInfo target = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(ShoutActivity.class.getName(), target.activityInfo.name);
		return Robolectric.buildActivity(ShoutActivity.class, intent.setClassName(app(), target.activityInfo.name)).setup();
	}

	/** The device's contacts and media providers, which Robolectric lacks. */
	static void registerDeviceProviders() {
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY);
	}

	/** Runs the main looper and the started services until the condition holds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemHost.deliverStartedServices(false);
			if (condition.call()) {
				break;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera app takes a picture into the file behind the media row it was handed. */
	static void takePhoto(Activity shout, int width, int height) throws Exception {
		shout.findViewById(R.id.camera_button).performClick();
		IntentForResult camera = shadowOf(shout).getNextStartedActivityForResult();
		Cursor row = app().getContentResolver().query((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		row.moveToFirst();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(row.getString(0)));
		row.close();
		shadowOf(shout).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShoutHost.idleUntil(() -> shout.findViewById(R.id.photo_panel).getVisibility() == View.VISIBLE);
	}
}
