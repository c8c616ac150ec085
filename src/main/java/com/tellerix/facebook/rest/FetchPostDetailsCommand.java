/*
 * Refreshes stored data for a list of posts. It builds one FQL query from the post ids, sends it
 * URL-encoded to the Graph fql endpoint, and parses the reply into post records. Each record is
 * then written through a bound data service. The id list is copied on construction and persisted
 * through save/load as a string ArrayList.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;
import com.tellerix.facebook.model.fql.FacebookFQLQuery;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.util.CommandUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FetchPostDetailsCommand extends FacebookAccountAwareCommand {
	private static final boolean LOG = true;
	private static final String TAG = FetchPostDetailsCommand.class.getSimpleName();
	private static final String KEY_POST_LIST = "FetchPostDetailsCommand.postList";
	private static final String FQL_FETCH_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/fql?q=";
	
	/**
	 * Null after the no-arg constructor until load fills it.
	 */
	private ArrayList<String> mPosts;

	public FetchPostDetailsCommand() {
	}

	public FetchPostDetailsCommand(List<String> postList) {
		// The list is copied so later changes to the caller's list do not change what is queried
		// or saved.
		mPosts = new ArrayList<String>();
		mPosts.addAll(postList);
	}

	@Override
	public void save(Bundle out) {
		super.save(out);
		
		out.putStringArrayList(KEY_POST_LIST, mPosts);
	}

	@Override
	public void load(Bundle in) throws Exception {
		super.load(in);
		
		mPosts = in.getStringArrayList(KEY_POST_LIST);
	}

	/**
	 * Lines are joined with no separator, so any line breaks in the reply are dropped. Bytes are
	 * decoded with the platform default charset.
	 */
	private static String streamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		
		for (String line; (line = r.readLine()) != null;) {
			sb.append(line);
		}
		
		return sb.toString();
	}

	private static String readResponse(Context ctx, String url, String token) throws Exception {
		InputStream response = CommandUtils.httpGetGraphAPIUrl(ctx, url, token);
		
		try {
			// The stream is closed even if reading throws.
			return streamToString(response);
		}
		finally {
			response.close();
		}
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		if (LOG) Log.d(TAG, "FetchPostDetailsCommand start");
		
		String accessToken = account.getAccessToken();
		if (accessToken == null) {
			if (LOG) Log.w(TAG, "we don't have access token");
			
			return;
		}

		FacebookFQLQuery query = new FacebookFQLQuery();

		String queryString = query.buildQuery(mPosts);
		
		// Uri.encode percent-encodes the FQL text so spaces, quotes and commas are valid in the
		// query string.
		String url = FQL_FETCH_URL + Uri.encode(queryString);
		
		String strResponse = readResponse(ctx, url, accessToken);

		// Parsing must finish before the loop below, because the loop iterates the query object's
		// parsed post records.
		query.parseResponse(strResponse);
		
		// Update posts data
		DataService.DataServiceConnection connection = new DataService.DataServiceConnection(ctx);
		// After a successful bind, unbind runs in finally even if an update throws part-way, which
		// leaves the earlier posts already updated.
		IDataService s = connection.bind();
		
		try {
			for (FacebookFQLPostData item : query) {
				s.updatePost(item);
			}
		}
		finally {
			connection.unbind();
		}

		if (LOG) Log.d(TAG, "FetchPostDetailsCommand end");
	}

	@Override
	public String getExecutionId() {
		return "FetchPostDetailsCommand";
	}
}
