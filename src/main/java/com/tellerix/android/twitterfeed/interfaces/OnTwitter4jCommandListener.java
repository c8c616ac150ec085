package com.tellerix.android.twitterfeed.interfaces;

/**
 * Callbacks bracket one asynchronous command. NO_NW_ERROR is a finishedCode value declared here.
 */
public interface OnTwitter4jCommandListener {
	/**
	 * Notifies when an asynchronous command has been launched
	 * @param message: string describing the action of this request
	 */
	void onOnTwitter4jCommandPreExecute(String message);
	/**
	 * Notifies when an asynchronous command has been completed
	 * @param finishedCode: result code of the action executed
	 * @param isItemAdded: boolean to know whether an item has been added
	 * @param message: string describing finish result of this request
	 */
	void onOnTwitter4jCommandDone(int finishedCode, boolean isItemAdded, String message);
	
	public final static int NO_NW_ERROR = -121;
}
