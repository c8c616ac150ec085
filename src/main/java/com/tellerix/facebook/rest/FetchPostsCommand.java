/*
 * Fetches the signed-in user's home feed with post, like-count and comment-count fields, and
 * streams the reply into a feed response handler. Callers reach that handler through
 * getResponseHandler to read the parsed posts once execute returns.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.facebook.util.CommandUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FetchPostsCommand extends FacebookAccountAwareCommand implements ResponseHandlerCommand {
	private static final boolean LOG = true;
	private static final String TAG = FetchPostsCommand.class.getSimpleName();
	/**
	 * Likes are limited to one person plus a summary, so the feed carries like totals without
	 * liker lists. The single-post fetch asks for 20 instead.
	 */
	private static final String FETCH_FEED_URL	 = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/me/home?fields=id,type,status_type,from.fields(id,name,picture),to,picture,description,story,message,caption,name,created_time,updated_time,likes.limit(1).fields(id,name,picture).summary(true),comments.limit(1).fields(id).summary(true),link,place.fields(id,name,picture),application,with_tags";
	
	private final FacebookFeedResponseHandler mResponseHandler = new FacebookFeedResponseHandler();

	public FetchPostsCommand() {
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		String accessToken = account.getAccessToken();
		if (accessToken == null) {
			if (LOG) Log.w(TAG, "we don't have access token");
			
			return;
		}


		if (LOG) Log.d(TAG, "fetching feed");
		
		// The token goes to the helper, not into this URL.
		InputStream response = CommandUtils.httpGetGraphAPIUrl(ctx, FETCH_FEED_URL, accessToken);
		
		try {
			mResponseHandler.handleResponse(ctx, new BufferedInputStream(response));
		}
		finally {
			// The stream is closed whether parsing succeeds or throws.
			response.close();
		}
	}

	@Override
	public String getExecutionId() {
		return "FetchPostsCommand";
	}

	@Override
	public FacebookFeedResponseHandler getResponseHandler() {
		return mResponseHandler;
	}
}
