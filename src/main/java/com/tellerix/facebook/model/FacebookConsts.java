package com.tellerix.facebook.model;

public final class FacebookConsts {

	/** Graph API base (no trailing slash); the system property points it at another server. */
	public static final String GRAPH_URL = System.getProperty("soho.facebook.graph.url", "https://graph.facebook.com");

	private static final String FACEBOOK_BASE_URI = "http://www.facebook.com";
	/**
	 * Takes the page name slug first, then the page id.
	 */
	public static final String FACEBOOK_PAGE_URI_TEMPLATE = FACEBOOK_BASE_URI + 
			"/pages/%s/%s";
}
