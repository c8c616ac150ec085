/*
 * Parses a reply holding one post object through parsePost. An empty body leaves nothing parsed,
 * and parseDataObject does nothing.
 */
package com.tellerix.facebook.rest;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Handles a response containing a single post.
 */
public class FacebookPostResponseHandler extends FacebookResponseHandler {

	@Override
	protected void parseTopObject(Context ctx, JsonParser parser) throws Exception {
		JsonToken token = parser.nextToken();
		if(token != null){
			expecting(token, JsonToken.START_OBJECT);
			parsePost(parser, false);	
		}
	}

	@Override
	protected void parseDataObject(JsonParser parser) throws Exception{
		//NA
	}
}
