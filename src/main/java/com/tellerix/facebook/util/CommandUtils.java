package com.tellerix.facebook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.tellerix.fbnewsfeed.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class CommandUtils {
	private CommandUtils() {
		// cannot be instantiated
	}

	private static final boolean LOG = true;

	private static final String TAG = CommandUtils.class.getSimpleName();
	
	/**
	 * Returns false when there is no active network at all.
	 */
	public static boolean isNetworkConnected(Context ctx) {
	    ConnectivityManager conn = (ConnectivityManager)
	            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo i = conn.getActiveNetworkInfo();
	    return i != null && i.isConnected();
	}
	
	/**
	 * The access token travels in the query string, so the resulting url must not be logged in
	 * full.
	 */
	public static InputStream httpGetGraphAPIUrl(Context ctx, String url, String accessToken) throws MalformedURLException, IOException{
		if(LOG) Log.d(TAG, "httpGetGraphAPIUrl: "+url);
		
		String locale = ctx.getString(R.string.fb_response_locale);
		Uri uri = Uri.parse(url);
		uri = uri.buildUpon().appendQueryParameter("access_token", accessToken).appendQueryParameter("date_format", "U").appendQueryParameter("locale", locale).build();
		
		return httpGet(uri.toString());
	}
	
	/**
	 * Opens a GET connection to the url; on an error response the error stream
	 * is returned if the server sent one.
	 */
	public static InputStream httpGet(String url) throws MalformedURLException, IOException{
		if(LOG) Log.d(TAG, "httpGet: "+stripQuery(url));
		
		InputStream body = null;
		URL finalUrl = new URL(url);
		URLConnection urlConnection = finalUrl.openConnection();
		
		try{			
			// For an error status, HttpURLConnection throws here: Android's throws FileNotFoundException
			// for every status of 400 and up, the JVM's a plain IOException for most of them.
			body = urlConnection.getInputStream();
		} catch(IOException e){
			// the exception message holds the full url including the access token
			if(LOG) Log.w(TAG, "Exception in httpGet: "+stripQuery(url));
			if(urlConnection instanceof HttpURLConnection){
				body = ((HttpURLConnection)urlConnection).getErrorStream();
			}
			// The error stream is null when the server sent no body, and then the original
			// exception is rethrown.
			if(body == null)
				throw e;
		}
		
		// The caller owns the returned stream and must close it.
		return body;
	}

	// drops the query part so that tokens don't end up in the log
	private static String stripQuery(String url){
		if(url == null)
			return null;
		int queryStart = url.indexOf('?');
		return queryStart >= 0 ? url.substring(0, queryStart) : url;
	}
}
