/*
 * Fetches a single post, including up to 20 likers plus like and comment counts, and parses the
 * reply with a post handler that is set to read likes and comments too. Only the post id is
 * persisted through save/load, under its own Bundle key.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.util.CommandUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FetchPostCommand extends FacebookAccountAwareCommand {
	private static final boolean LOG = true;
	private static final String TAG = FetchPostCommand.class.getSimpleName();
	private static final String KEY_POST_ID = "FetchPostCommand.postId";
	/**
	 * %s takes the post id. Comments are limited to one id with a summary, so only their count is
	 * really used. Likes fetch 20 people along with their total.
	 */
	private static final String FETCH_POST_URL	 = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/%s?fields=id,type,status_type,from.fields(id,name,picture),picture,description,story,message,caption,name,created_time,updated_time,likes.limit(20).fields(id,name,picture).summary(true),comments.limit(1).fields(id).summary(true),link,place.fields(id,name,picture),with_tags";
	
	private final FacebookPostResponseHandler mResponseHandler = new FacebookPostResponseHandler();
	private String mPostId;

	/**
	 * Both constructors switch on like/comment parsing, so a command rebuilt through this
	 * constructor plus load parses the same way as one built with an id.
	 */
	public FetchPostCommand() {
		mResponseHandler.setParseLikesAndComments(true);
	}

	public FetchPostCommand(String postId) {
		mResponseHandler.setParseLikesAndComments(true);
		
		this.mPostId = postId;
	}

	@Override
	public void save(Bundle out) {
		super.save(out);
		
		out.putString(KEY_POST_ID, mPostId);
	}

	@Override
	public void load(Bundle in) throws Exception {
		super.load(in);

		mPostId = in.getString(KEY_POST_ID);
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		String accessToken = account.getAccessToken();
		if (accessToken == null) {
			if (LOG) Log.w(TAG, "we don't have access token");
			
			return;
		}

		if (LOG) Log.d(TAG, "fetching post " + mPostId);
		
		// If no id was given or loaded, mPostId is null and the URL path becomes the text "null".
		String url = String.format(FETCH_POST_URL, mPostId);
		InputStream response = CommandUtils.httpGetGraphAPIUrl(ctx, url, accessToken);
		
		try {
			mResponseHandler.handleResponse(ctx, new BufferedInputStream(response));
		}
		catch (Exception e) {
			if (LOG) Log.w(TAG, "FetchPostCommand failed", e);
			// The failure is logged and then rethrown; the finally block still closes the stream.
			throw e;
		}
		finally {
			response.close();
		}
	}

	@Override
	public String getExecutionId() {
		// This id is the same for every post, unlike the comments command, whose id includes the
		// object.
		return "FetchPostCommand";
	}
}
