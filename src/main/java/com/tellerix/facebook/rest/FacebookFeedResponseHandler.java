/*
 * Parses every data object the base handler passes in as a post; CommandExecutor is a callback
 * that receives a handler.
 */
package com.tellerix.facebook.rest;

import com.fasterxml.jackson.core.JsonParser;

public class FacebookFeedResponseHandler extends FacebookResponseHandler {

	public interface CommandExecutor {
		void onExecuteCommand(FacebookResponseHandler handler);
	}

	@Override
	protected void parseDataObject(JsonParser parser) throws Exception {
		parsePost(parser);
	}
}
