package com.tellerix.android.twitterfeed.extras;

/**
 * The tweet linkifier, as far as LinkSpec names it: the type of the filter a link is made with.
 * Nothing in the tree calls a filter's methods (LinkifyUtil.TransformFilter is the live one).
 */
public class TwitterLinkify {

	public interface TransformFilter {
	}
}
