/*
 * Turns Graph API error replies into exceptions. An authentication error code becomes
 * TokenExpiredException; any other error object becomes FacebookAPIError, which keeps the
 * no-permissions code and uses -1 for the rest. A reply without a recognised error returns
 * normally.
 */
package com.tellerix.facebook.rest;

import android.util.Log;

import com.tellerix.facebook.sync.TokenExpiredException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphUtils {
	/**
	 * Reads the whole stream, joins its lines without separators, closes the stream even if
	 * reading fails, and then checks the text.
	 */
	public static void checkFacebookResponse(InputStream inputStream) throws IOException, FacebookAPIError, TokenExpiredException {
		StringBuilder sb = new StringBuilder();
		
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream), 1000);
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
		}
		finally {
			inputStream.close();
		}

		checkFQLError(sb.toString());
	}

	public static void checkFQLError(String fqlResponse) throws FacebookAPIError, TokenExpiredException {
		Log.d("GraphUtils","facebook response = "+fqlResponse);

		try {
			// A body that is not a JSON object, or an error object missing its code or, for the
			// auth case, its message, raises JSONException. The empty catch absorbs it and the
			// method returns normally.
			JSONObject jsonObjectResponse = new JSONObject(fqlResponse);
			if (jsonObjectResponse.has("error")) {
				JSONObject error = jsonObjectResponse.getJSONObject("error");
				int code = error.getInt("code");
				switch (code) {
				case FacebookAPIError.FACEBOOK_AUTH_ERROR:
					throw new TokenExpiredException(error.getString("message"));
				case FacebookAPIError.FACEBOOK_NO_PERMISSIONS_ERROR:
					throw new FacebookAPIError(fqlResponse, FacebookAPIError.FACEBOOK_NO_PERMISSIONS_ERROR);
				default:
					throw new FacebookAPIError(fqlResponse, -1);
				}
			} else if (jsonObjectResponse.optInt("error_code") == FacebookAPIError.FACEBOOK_AUTH_ERROR) {
				throw new TokenExpiredException(jsonObjectResponse.getString("error_msg"));
			}
		}
		catch (JSONException e) {
		}
	}
}
