/*
 * Reads a response that is a single user object rather than a feed. parseTopObject is overridden
 * so the top object itself goes through parseUser, which also writes the user to the data service.
 */
package com.tellerix.facebook.rest;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.facebook.model.FacebookUser;

public class FacebookUserResponseHandler extends FacebookResponseHandler {

        public FacebookUser getFacebookUser() {
            return mFacebookUser;
        }

        private FacebookUser mFacebookUser;


        @Override
        protected void parseTopObject(Context context, JsonParser parser) throws Exception {
            JsonToken token = parser.nextToken();
            if (token == null) return;

            expecting(token, JsonToken.START_OBJECT);

            // After START_OBJECT, the user is parsed, stored through updateUser and kept for
            // getFacebookUser.
            mFacebookUser = parseUser(parser);
        }

        @Override
        protected void parseDataObject(JsonParser parser) throws Exception {
            // not needed
        }
}
