/*
 * Records one link match's offsets, URL and transform filter; setStart and setEnd set the out and
 * in offsets together.
 */
package com.tellerix.android.twitterfeed.extras;

/*package*/class LinkSpec {
	int outStart;
	int outEnd;
	int inStart;
	int inEnd;
	String url;
	TwitterLinkify.TransformFilter tFilter;
	
	LinkSpec(TwitterLinkify.TransformFilter tf) {
		tFilter = tf;
	}
	
	void setStart(int s) {
		outStart = s;
		inStart = s;
	}
	
	void setEnd(int e) {
		outEnd = e;
		inEnd = e;
	}
}
