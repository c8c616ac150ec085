package com.tellerix.android.inqtwitterfeedlib;

/**
 * Links taken from redirects and from grabbed pages can come with surrounding blanks and with
 * their query HTML-escaped ("&amp;"); processLink turns them back into the plain URL that is
 * fetched and opened.
 */
public class LinkUtils {

	public static String processLink(String link) {
		if (link == null) {
			return null;
		}
		return link.trim().replace("&amp;", "&");
	}
}
