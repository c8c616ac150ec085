package com.tellerix.android.twitterfeed.extras;

import java.util.regex.Matcher;

/**
 * The tweet linkifier's types that LinkSpec holds: the filter a link is made with.
 */
public class TwitterLinkify {

	/** As LinkifyUtil.TransformFilter: what a matched link shows and where it leads. */
	public interface TransformFilter {
		/**
		 * Returns the text to show in place of the matched text.
		 */
		public String transformText(String text);

		/**
		 * Returns the URL the matched text links to.
		 */
		public String transformUrl(final Matcher match, String url);
	}
}
