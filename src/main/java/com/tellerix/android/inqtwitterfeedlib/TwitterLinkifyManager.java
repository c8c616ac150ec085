/*
 * A single shared LinkifyUtil handler for tapped links in tweets. Mentions and hashtags open this
 * app's profile or hashtag screens with the tapped text as an extra, and every other type opens
 * the text as a URI with ACTION_VIEW.
 */
package com.tellerix.android.inqtwitterfeedlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.tellerix.android.twitterfeed.screens.TwitFeedHashtagActivity;
import com.tellerix.android.twitterfeed.screens.TwitFeedProfileActivity;
import com.tellerix.feedcommon.utils.LinkifyUtil;

import java.util.EnumSet;

public class TwitterLinkifyManager implements LinkifyUtil.LinkifyManager {

	/**
	 * The private constructor leaves this as the only instance.
	 */
	public static final TwitterLinkifyManager instance = new TwitterLinkifyManager();

	private TwitterLinkifyManager() {

	}

	@Override
	public EnumSet<LinkifyUtil.LinkType> getSupportedLinkTypes() {
		return EnumSet.of(LinkifyUtil.LinkType.WEB, LinkifyUtil.LinkType.MENTION, LinkifyUtil.LinkType.HASHTAG,
				LinkifyUtil.LinkType.EMAIL, LinkifyUtil.LinkType.MAP);
	}

	@Override
	public int getColor(LinkifyUtil.LinkType type) {
		return -1;
	}

	@Override
	public void onSelect(Context ctx, LinkifyUtil.LinkType linkType, String textContent) {
		Intent intent;

		switch (linkType) {
		case MENTION: {
			intent = new Intent(ctx, TwitFeedProfileActivity.class);
			// NEW_TASK lets the activity start from a context that is not an activity, and the
			// exclude flag keeps it out of recents; the hashtag case uses the same flags.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("twitProfileId", textContent);
			break;
		}
		case HASHTAG: {
			intent = new Intent(ctx, TwitFeedHashtagActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("twitHashtagId", textContent);
			break;
		}
		default: {
			// Web, email and map links use the tapped text as the URI unchanged; the application
			// id extra lets a browser reuse one window for this app's links.
			intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(textContent));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
			break;
		}
		}

		ctx.startActivity(intent);
	}
}
