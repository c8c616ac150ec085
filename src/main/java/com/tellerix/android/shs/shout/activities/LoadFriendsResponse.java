package com.tellerix.android.shs.shout.activities;

import com.tellerix.android.shs.shout.data.Friend;

import java.util.ArrayList;

/**
 * Holds the friends data fetched
 * from facebook and the result of the operation.
 *
 */
public class LoadFriendsResponse {

	public enum NetworkOperation {
		NETWORK_OPERATION_SUCCESS, NETWORK_OPERATION_FAILED, NO_NETWORK, ERROR, NETWORK_AUTHENTICATION_FAILED
	};

	/**
	 * Set by LoadFriendsTask. friendData is never null there, and is empty on any failure.
	 */
	NetworkOperation networkResponseCode;
	ArrayList<Friend> friendData;

}
