/*
 * Checks, under Robolectric with the sync-status resolver shadowed, that the news feed fragment
 * shown without an account offers a login button in its switcher's current view, and that clicking
 * that button makes the host record a request for the Facebook account type from the settings.
 */
package com.tellerix.android.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ViewSwitcher;

import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.host.ShadowSyncStatusContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Facebook panel without an account shows its sign-in view; its button asks AccountManager for the account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class NewsFeedFragmentTest {

	@Test
	public void loggedOutPanelShowsSignInAndItsButtonAddsTheAccount() throws Exception {
		// The store is created, but no account is inserted and nothing is synced, so the fragment
		// is shown in its signed-out state.
		FacebookHost.dataService();
		NewsFeedFragment fragment = FacebookHost.show(new NewsFeedFragment());

		ViewSwitcher switcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);
		// The button is looked up only inside the switcher's current child, so the test fails if
		// the switcher shows its other child.
		View login = switcher.getCurrentView().findViewById(R.id.login_button);
		assertNotNull(login);
		login.performClick();
		assertEquals(FacebookSettings.INSTANCE.accountType, FacebookHost.requestedAccountType());
	}
}
