/*
 * Recognises video links by host name, and picks from a list of tweet media infos the one with the
 * largest pixel area.
 */
package com.tellerix.android.twitterfeed.extras;

import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.android.twitter.lib.TweetExtendedInfo;

import java.util.Iterator;
import java.util.List;

public class TwitterUtils {
	private static final String[] VIDEO_HOSTS_SUFFIXES = { "youtube.com",
			"youtu.be", "vimeo.com", "dailymotion.com", "vine-videos.com",
			"videobash.com", "metacafe.com", "break.com", "liveleak.com",
			"veoh.com" };

	/*
	 * try to match known video hosts
	 */
	public static boolean isVideo(String videoUrl) {
		if (!TextUtils.isEmpty(videoUrl)) {
			return isVideo(Uri.parse(videoUrl));
		}
		return false;
	}

	public static boolean isVideo(Uri videoUrl) {
		if (videoUrl != null) {
			String host = videoUrl.getHost();
			for (String videoHost : VIDEO_HOSTS_SUFFIXES) {
				// The leading dot lets subdomains such as m.youtube.com match while notvimeo.com
				// does not; a URI without a host never matches.
				if (host != null && (host.equals(videoHost) || host.endsWith("." + videoHost))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Area is height times width, and only a strictly larger area replaces the pick, so ties keep
	 * the earlier entry. An empty list, or one where every area is zero, returns null.
	 */
	public static TweetExtendedInfo findBiggestImageInfo(List<TweetExtendedInfo> infos) {
		final Iterator<TweetExtendedInfo> allInfos = infos.iterator();
		int sz = 0;
		int maxSz = 0;
		TweetExtendedInfo result = null;
		while(allInfos.hasNext()) {
			TweetExtendedInfo i = allInfos.next();
			sz = i.mImageHeight*i.mImageWidth;
			if(sz > maxSz) {
				maxSz = sz;
				result = i;	
			}
		}
		return result;
		
	}
}
