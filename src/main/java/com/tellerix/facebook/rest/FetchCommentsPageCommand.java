/*
 * Fetches one page of top-level comments for a Graph API object with a single batched POST that
 * holds three requests. The first request gets the ids of up to ten newest top-level comments at
 * the given offset. The second loads full comment fields for exactly those ids by referring to the
 * first result. The third reads the total comment count. The reply bodies are read back in that
 * order, and the parsed page is kept for getComments, while the object id and offset survive
 * save/load through Bundle keys.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCommentsPageCommand extends FacebookAccountAwareCommand {
	private static final boolean LOG = true;
	private static final String TAG = FetchCommentsPageCommand.class.getSimpleName();
	private static final String KEY_OBJECT_ID = "FetchCommentsPageCommand.objectId";
	private static final String KEY_OFFSET = "FetchCommentsPageCommand.offset";
	/**
	 * The first %s is the object id and the second is the offset, so each page is 10 rows.
	 * parent_id 0 keeps top-level comments only, and rows are newest first. For example, offset 20
	 * yields the 21st to 30th newest comments.
	 */
	private static final String RECENT_COMMENT_IDS = "method/fql.query?query=select+id+from+comment+where+post_id+in(\"%s\")+and+parent_id+in(0)+order+by+time+desc+limit+10+offset+%s";
	/**
	 * The ids value pulls every id out of the result of the batch request named "comments-ids", so
	 * this request depends on the first one. date_format=U asks for Unix-time dates.
	 */
	private static final String COMMENTS_BY_ID = "?ids={result=comments-ids:$.*.id}&date_format=U&fields=id,from.fields(id,name,picture),message,can_comment,created_time,like_count,comment_count,user_likes,attachment";
	/**
	 * limit=1 keeps the reply small, because only the summary's total count is read from it.
	 */
	private static final String COMMENTS_SUMMARY = "%s/comments?fields=id&limit=1&summary=1";
	/**
	 * Stays null when there is no token, when the page has no ids, or when any step fails.
	 */
	private CommentsModel mComments;
	private String mObjectId;
	private int mOffset;

	public FetchCommentsPageCommand() {
	}

	public FetchCommentsPageCommand(String objectId, int offset) {
		mObjectId = objectId;
		mOffset = offset;
	}

	@Override
	public void save(Bundle out) {
		super.save(out);
		
		out.putString(KEY_OBJECT_ID, mObjectId);
		out.putInt(KEY_OFFSET, mOffset);
	}

	@Override
	public void load(Bundle in) throws Exception {
		super.load(in);

		mObjectId = in.getString(KEY_OBJECT_ID);
		mOffset = in.getInt(KEY_OFFSET);
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		// Without a token the command returns quietly and getComments stays null.
		String accessToken = account.getAccessToken();
		if (accessToken == null) {
			if (LOG) Log.w(TAG, "we don't have access token");
			
			return;
		}
		
		if (LOG) Log.d(TAG, "fetching comments for " + mObjectId);
		
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(USER_AGENT, ctx);
		
		try {
			HttpResponse response = httpClient.execute(buildBatchRequest(accessToken));
			
			String responseString = EntityUtils.toString(response.getEntity());
			
			// The batch reply is a JSON array with one entry per request, in request order. Each
			// entry carries its sub-response body as a string.
			JSONArray jsonResponses = new JSONArray(responseString);
			
			// get comment ids
			
			JSONObject batchResponse = jsonResponses.getJSONObject(0);
			
			String body = batchResponse.getString("body");
			// The FQL body is an array of id rows. An empty array means there are no comments at
			// this offset, so the return skips steps two and three; the finally block still closes
			// the client.
			JSONArray jsonBody = new JSONArray(body);
			if (jsonBody.length() == 0)
				return;
			
			// handle main comments response
			
			batchResponse = jsonResponses.getJSONObject(1);
			
			body = batchResponse.getString("body");
			FacebookCommentsPageResponseHandler handler = new FacebookCommentsPageResponseHandler(mObjectId);
			handler.handleResponse(ctx, body);
			
			// get total count
			batchResponse = jsonResponses.getJSONObject(2);

			body = batchResponse.getString("body");
			JSONObject jsonBody2 = new JSONObject(body);
			jsonBody2 = jsonBody2.getJSONObject("summary");
			// For example, a body of {"summary":{"total_count":42}} gives 42. A missing summary
			// throws a JSONException, which the catch below logs and rethrows.
			int totalCount = jsonBody2.getInt("total_count");
			
			mComments = handler.getComments();
			mComments.setTotalCommentsCount(totalCount);
			// The offset is stored with the page so a consumer can place these ten comments within
			// the full list.
			mComments.setStartingOffset(mOffset);
		}
		catch (Exception e) {
			if (LOG) Log.e(TAG, "Failed to fetch comments page", e);
			
			throw e;
		}
		finally {
			httpClient.close();
		}
	}

	private HttpPost buildBatchRequest(String token) throws JSONException, UnsupportedEncodingException {
		JSONArray batchParams = new JSONArray();
		
		JSONObject command = new JSONObject();
		command.put("method", "GET");
		command.put("name", "comments-ids");
		command.put("relative_url", String.format(RECENT_COMMENT_IDS, mObjectId, mOffset));
		// This keeps the first result's body in the batch reply even though the second request
		// refers to it, which the read of entry 0 relies on.
		command.put("omit_response_on_success", false);
		batchParams.put(command);
		
		command = new JSONObject();
		command.put("method", "GET");
		command.put("relative_url", COMMENTS_BY_ID);
		batchParams.put(command);
		
		command = new JSONObject();
		command.put("method", "GET");
		command.put("relative_url", String.format(COMMENTS_SUMMARY, mObjectId));
		batchParams.put(command);
		
		final List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
		postData.add(new BasicNameValuePair("access_token", token));
		postData.add(new BasicNameValuePair("batch", batchParams.toString()));
		// The access token and the batch array are sent together as a UTF-8 form-encoded POST
		// body.
		HttpPost request = new HttpPost(com.tellerix.facebook.model.FacebookConsts.GRAPH_URL);
		request.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
		
		return request;
	}

	@Override
	public String getExecutionId() {
		// The id includes the object but not the offset, so different pages of the same object
		// share one execution id.
		return "FetchCommentsPageCommand" + mObjectId;
	}

	public CommentsModel getComments() {
		return mComments;
	}
}
