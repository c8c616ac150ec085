/*
 * Parses a reply holding one comment object into a FacebookComment, which AddCommentCommand reads
 * through getComment after calling handleResponse.
 */
package com.tellerix.facebook.rest;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.facebook.model.FacebookComment;

/**
 * Facebook response handler for comment added with 
 * <pre>
 *  https://graph.facebook.com/%s?fields=id,from.fields(id,name,picture),message,can_remove,created_time,like_count,user_likes,attachment&date_format=U
 * </pre>
 * response containing a single comment.
 *
 */
public class FacebookCommentResponseHandler extends FacebookResponseHandler {

	private FacebookComment mComment;
	private final String mPostId;

	public FacebookCommentResponseHandler(String postId){
		mPostId = postId;
	}

	@Override
	protected void parseTopObject(Context ctx, JsonParser parser) throws Exception {
		JsonToken token = parser.nextToken();
		// An empty body yields a null first token, leaving mComment null.
		if(token != null){
			expecting(token, JsonToken.START_OBJECT);
			mComment = parseComment(parser);	
		}
	}

	/**
	 * Does nothing; the comment comes only from the top object.
	 */
	@Override
	protected void parseDataObject(JsonParser parser) throws Exception{
		// NA
	}

	public FacebookComment getComment() {
		return mComment;
	}

}
