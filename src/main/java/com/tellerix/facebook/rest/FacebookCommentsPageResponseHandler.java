/*
 * Reads one top-level object whose fields each hold a comment object. The field names are skipped,
 * and each comment is added to a new CommentsModel in reply order.
 */
package com.tellerix.facebook.rest;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.facebook.model.FacebookComment;

/**
 * Parses a Facebook server response containing a page of comments into a {@link CommentsModel}.
 */
public class FacebookCommentsPageResponseHandler extends FacebookResponseHandler {

	private CommentsModel mComments;
	private final String mObjectId;
	

	public FacebookCommentsPageResponseHandler(String objectId){
		mObjectId = objectId;
	}

	@Override
	protected void parseTopObject(Context ctx, JsonParser parser) throws Exception {

		JsonToken token = parser.nextToken();
		// With an empty body no model is created, so getComments returns null.
		if(token != null){
			expecting(token, JsonToken.START_OBJECT);

			mComments = new CommentsModel();
			
			/* parse comments */
			while(checkEndObject(parser.nextToken())){
				// Each entry must be a name followed by an object, e.g. {"a":{...},"b":{...}}, and
				// expecting checks both tokens.
				expecting(parser.getCurrentToken(), JsonToken.FIELD_NAME);
				expecting(parser.nextToken(), JsonToken.START_OBJECT);
				FacebookComment comment = parseComment(parser);
				mComments.addComment(comment);
			}	
		}
	}

	@Override
	protected void parseDataObject(JsonParser parser) throws Exception{
		// NA
	}

	public CommentsModel getComments() {
		return mComments;
	}
}
