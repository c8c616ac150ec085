/*
 * Callback reporting how a timeline task ended and whether it produced any tweets.
 */
package com.tellerix.android.twitterfeed.asynctasks;

public interface ITaskResultListener {

	public enum ExitCodes {
		SUCCESS, FAILED_NO_CONNECTIVITY, FAILED_NETWORK_SOCKET, FAILED_INVALID_CONTENT, CANCELLED
	}

	public void onComplete(ExitCodes result, boolean newTweets);
}
