// Stand-in for the old Facebook Android SDK class com.facebook.android.Facebook (sign-in and
// Graph requests). There is no login dialog: authorize() signs in at once with the token the
// local Facebook server knows (com.facebook.Session.ACCESS_TOKEN). request() is a plain GET on the
// Graph base URL, which the system property soho.facebook.graph.url sets (default
// https://graph.facebook.com). Only the members the app calls.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String mAccessToken;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorize(activity, new String[0], listener);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = Session.ACCESS_TOKEN;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/** authorize() starts no activity, so there is no result to hand on. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		Uri.Builder uri = Uri.parse(System.getProperty("soho.facebook.graph.url", "https://graph.facebook.com")
				+ "/" + graphPath).buildUpon();
		for (String key : parameters.keySet()) {
			uri.appendQueryParameter(key, parameters.getString(key));
		}
		if (mAccessToken != null && !parameters.containsKey("access_token")) {
			uri.appendQueryParameter("access_token", mAccessToken);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
		try {
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
