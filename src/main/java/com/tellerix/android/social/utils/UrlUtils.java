package com.tellerix.android.social.utils;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * Opens a web service call: the parameters go into the query of a GET or the form of a POST, the
 * request is signed with OAuth when a consumer is given, and the response body is returned
 * whatever its status, so callers can read the service's error message too.
 */
public class UrlUtils {

	public static class HttpStatus {
		public int code;
	}

	private static final CloseableHttpClient sClient = HttpClients.createSystem();

	public static InputStream openUrlStream(String url, String method, Bundle params) throws IOException {
		return openUrlStream(url, method, params, null, null);
	}

	public static InputStream openUrlStream(String url, String method, Bundle params,
			CommonsHttpOAuthConsumer consumer, HttpStatus httpStatus) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (String key : params.keySet()) {
				pairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
			}
		}
		HttpUriRequest request;
		if ("POST".equalsIgnoreCase(method)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			request = post;
		} else {
			String query = URLEncodedUtils.format(pairs, "UTF-8");
			request = new HttpGet(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
		}
		if (consumer != null) {
			try {
				consumer.sign(request);
			} catch (OAuthException e) {
				throw new IOException("Cannot sign " + url, e);
			}
		}
		HttpResponse response = sClient.execute(request);
		if (httpStatus != null) {
			httpStatus.code = response.getStatusLine().getStatusCode();
		}
		return response.getEntity().getContent();
	}
}
