/*
 * Stand-in for com.sugree.twitter.TwitterError of the Twitter OAuth dialog library (not on Maven
 * Central): an error answer of the Twitter server.
 */
package com.sugree.twitter;

public class TwitterError extends Throwable {

	public TwitterError(String message) {
		super(message);
	}
}
