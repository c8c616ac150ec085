/*
 * Fetches the authenticated user's friends off the UI thread and hands the result to a callback.
 * doInBackground checks connectivity, asks the authenticated library for friends with three
 * columns, and wraps each returned user in a Friend. Caught I/O and authentication errors become
 * response codes rather than exceptions, so the response and its list are never null.
 * onPostExecute delivers the response on the UI thread.
 */
package com.tellerix.android.shs.shout.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookUser;
import com.tellerix.android.facebook.lib.FacebookUsers;
import com.tellerix.android.shs.shout.data.Friend;
import com.tellerix.android.shs.shout.utils.ShoutUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the friends of the authenticated facebook user.
 *
 */
public class LoadFriendsTask extends AsyncTask<Void, Void, LoadFriendsResponse>{

	/**
	 * Columns requested for each friend: ID, name and square picture.
	 */
	private static final String[] USER_TABLE_PROJECTION = { "uid", "name", "pic_square" };		
	private static final String TAG = LoadFriendsTask.class.getSimpleName();
	private final LoadFriendsCallback mListener;
	private final Context mContext;

	/**
	 * Implemented by FriendsActivity, which updates its views from the response.
	 */
	interface LoadFriendsCallback {
		public void handleLoadFriendsResponse(LoadFriendsResponse data);
	}

	public LoadFriendsTask(final Context context, LoadFriendsCallback listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPostExecute(LoadFriendsResponse result) {
		super.onPostExecute(result);
		// Runs on the UI thread, so the callback may touch views directly.
		mListener.handleLoadFriendsResponse(result);
	}

	@Override
	protected LoadFriendsResponse doInBackground(Void... params) {

		// Starts as success and changes only when there is no network or an exception is caught.
		LoadFriendsResponse.NetworkOperation responseCode = LoadFriendsResponse.NetworkOperation.NETWORK_OPERATION_SUCCESS;
		ArrayList<Friend> friendList = new ArrayList<Friend>();
		// Without a network no request is made and the response carries an empty list with
		// NO_NETWORK.
		if (!ShoutUtils.isNetworkConnected(mContext)) {
			responseCode = LoadFriendsResponse.NetworkOperation.NO_NETWORK;
		}
		else {
			try {
				friendList = getFriends();
			} 
			catch (IOException e) {
				Log.e(TAG, "Error I/O exception.", e);
				responseCode = LoadFriendsResponse.NetworkOperation.NETWORK_OPERATION_FAILED;
			} 
			catch (AuthenticationFailure e) {
				Log.e(TAG, "Error Authentication failed.", e);
				responseCode = LoadFriendsResponse.NetworkOperation.NETWORK_AUTHENTICATION_FAILED;
			} 
		}

		LoadFriendsResponse response = new LoadFriendsResponse();
		response.friendData = friendList;
		response.networkResponseCode = responseCode;
		return response;	
	}

	/**
	 * Returns the friends list of authenticated user as ArrayList of Friend objects,
	 * empty if there is no authenticated user.
	 */
	public ArrayList<Friend> getFriends() throws IOException, AuthenticationFailure {
		ArrayList<Friend> list = new ArrayList<Friend>();
		final FacebookLib fblib = FacebookLib.getAuthenticatedLib(mContext);
		// No authenticated user yields an empty list, which the caller still reports as success.
		if (fblib!=null) {
			list = createFriendsList(fblib.getFriends(USER_TABLE_PROJECTION));
		}
		return list;
	}

	private ArrayList<Friend> createFriendsList(FacebookUsers fbUsers) {
		final ArrayList<Friend> list = new ArrayList<Friend>();
		// A null user collection also yields an empty list.
		if(null != fbUsers)
		{
			for (FacebookUser fbUser : fbUsers) {
				list.add(new Friend(mContext, fbUser));
			}
		}
		return list;
	}
}
