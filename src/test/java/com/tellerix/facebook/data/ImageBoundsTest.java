package com.tellerix.facebook.data;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;

import com.facebook.Session;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.facebook.FacebookHost;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.facebook.model.posts.VideoPost;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.host.ShadowSyncStatusContentResolver;
import com.tellerix.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pictures of link and video posts are downloaded and measured, and their sizes reach the posts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSyncStatusContentResolver.class, ShadowPreLollipopContextImpl.class })
public class ImageBoundsTest {

	@Test
	public void linkAndVideoPostsGetTheSizeOfTheirPicture() throws Exception {
		LocalServer.start();
		DataService store = FacebookHost.dataService();
		store.clearData();
		Account account = AccountHelper.insertAccount(FacebookHost.app(), Session.ACCESS_TOKEN, FacebookSettings.INSTANCE);
		FacebookHost.sync(account);

		// The downloads DataService asked for, the downloaded broadcast, the measuring service.
		FacebookHost.runStartedServices();
		VideoPost video = (VideoPost) store.getPostById("100004_106");
		LinkPost link = (LinkPost) store.getPostById("100003_102");
		assertEquals(320, video.getSnapshotWidth());
		assertEquals(180, video.getSnapshotHeight());
		// The link's square 200x200 picture makes it a thumbnail post.
		assertEquals(200, link.getImageWidth());
		assertEquals(LinkPost.TemplateType.PORTRAIT_IMAGE, link.getTemplateType());
	}
}
