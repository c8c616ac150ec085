package com.tellerix.facebook.model;

public final class FacebookConsts {

	private static final String FACEBOOK_BASE_URI = "http://www.facebook.com";
	/**
	 * Takes the page name slug first, then the page id.
	 */
	public static final String FACEBOOK_PAGE_URI_TEMPLATE = FACEBOOK_BASE_URI + 
			"/pages/%s/%s";
}
