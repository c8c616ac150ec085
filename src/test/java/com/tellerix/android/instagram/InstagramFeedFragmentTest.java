package com.tellerix.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.tellerix.android.instagram.view.LoginView;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.soho.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncStatusContentResolver.class)
public class InstagramFeedFragmentTest {

	@Test
	public void withoutAnAccountThePanelShowsTheLoginView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InstagramFeedFragment_ fragment = new InstagramFeedFragment_();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		ViewSwitcher switcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);
		assertTrue(switcher.getCurrentView() instanceof LoginView);
		assertEquals(View.VISIBLE, switcher.getCurrentView().findViewById(R.id.login_button).getVisibility());
	}
}
