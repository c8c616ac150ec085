package com.tellerix.android.facebook.lib.newsfeed;

import android.net.Uri;

public interface KatanaUriProvider {
	public Uri getKatanaUri();

	/**
	 * Links to facebook objects of various types
	 */
	public static enum FbLinkType {
		/**
		 * NONE has a null template, so callers must check it before passing it to String.format.
		 */
		NONE(null), 
		EVENT("fb://event/%s"),
		PAGE("fb://page/%s");
		
		private String mUriTemplate;
		private FbLinkType(String uriTemplate) {
			mUriTemplate = uriTemplate;
		}
		
		/**
		 * Retrieve a URI template to be used with string format, to include supplied ID
		 */
		public String getUriTemplate() {
			return mUriTemplate;
		}

	}
}
