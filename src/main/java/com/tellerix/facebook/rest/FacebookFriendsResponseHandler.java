package com.tellerix.facebook.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.tellerix.facebook.model.FacebookUser;

/**
 * Handles a friends list response, storing each parsed user.
 */
public class FacebookFriendsResponseHandler extends FacebookResponseHandler {

	@Override
	protected void parseDataObject(JsonParser parser) throws Exception {
		// Each element of the data array is a user, written to the data service as soon as it is
		// parsed.
		FacebookUser user = parseUser(parser);
		mDataService.updateUser(user);
	}
}
