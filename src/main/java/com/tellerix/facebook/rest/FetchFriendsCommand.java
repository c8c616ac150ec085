/*
 * Downloads the signed-in user's friends (id, name, picture) from the Graph API and streams the
 * reply into a friends response handler. After that it signals a content URI so observers know the
 * fetch ended. Callers read the parsed result through getResponseHandler.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.util.Log;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.facebook.util.CommandUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FetchFriendsCommand extends FacebookAccountAwareCommand implements ResponseHandlerCommand {
	private static final boolean LOG = true;
	private static final String TAG = FetchFriendsCommand.class.getSimpleName();
	private static final String FETCH_FRIENDS_URL	 = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/me/friends?fields=id,name,picture";
	
	private final FacebookFriendsResponseHandler mResponseHandler = new FacebookFriendsResponseHandler();

	public FetchFriendsCommand() {
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		String accessToken = account.getAccessToken();
		if (accessToken == null) {
			if (LOG) Log.w(TAG, "we don't have access token");
			
			return;
		}

		if (LOG) Log.d(TAG, "fetching feed");
		
		// The token is handed to the helper rather than added to the URL here.
		InputStream response = CommandUtils.httpGetGraphAPIUrl(ctx, FETCH_FRIENDS_URL, accessToken);
		
		try {
			mResponseHandler.handleResponse(ctx, new BufferedInputStream(response));
			// This is reached only if the handler returned normally, so observers are not notified
			// when parsing throws.
			ctx.getContentResolver().notifyChange(FacebookSettings.FETCH_FRIENDS_FINISHED_URI, null);
		}
		finally {
			// Closing the raw stream also releases the BufferedInputStream wrapped around it, on
			// both success and failure.
			response.close();
		}
	}

	@Override
	public String getExecutionId() {
		return "FetchFriendsCommand";
	}

	@Override
	public FacebookFriendsResponseHandler getResponseHandler() {
		return mResponseHandler;
	}
}
