/*
 * Posts a comment on a Graph object, then fetches the new comment in full, so the caller and local
 * storage get the same parsed FacebookComment. execute sends a form POST and reads the new id from
 * the JSON reply. It then GETs that id with a fixed field list, parses the body with
 * FacebookCommentResponseHandler and, when a comment results, hands it to the data service. save
 * and load carry the target id, message and added comment through a Bundle so the command can be
 * rebuilt later.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.FacebookComment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddCommentCommand extends FacebookActiveCommand {

	private final static String TAG = "AddCommentCommand";
	/**
	 * %s takes the target object id, e.g. "123" gives GRAPH_URL + "/123/comments".
	 */
	private final static String POST_COMMENT_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/%s/comments";
	/**
	 * %s takes the new comment id; the query already holds a '?', which is why execute appends the
	 * access token with '&'.
	 */
	private final static String GET_COMMENT_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/%s?fields=id,from.fields(id,name,picture),message,can_remove,created_time,like_count,user_likes,attachment&date_format=U";

	private final static String KEY_TARGET_ID = "AddCommentCommand.TargetId";
	private final static String KEY_MESSAGE = "AddCommentCommand.Message";
	private final static String KEY_ADDED_COMMENT = "AddCommentCommand.AddedComment";

	private String mTargetId;
	private String mMessage;
	private FacebookComment mAddedComment;

	public AddCommentCommand(String targetId, String message) {
		mTargetId = targetId;
		mMessage = message;
	}

	public AddCommentCommand() {
	}

	@Override
	public void save(Bundle out) {
		super.save(out);
		out.putString(KEY_TARGET_ID, mTargetId);
		out.putString(KEY_MESSAGE, mMessage);
		// Written even while still null, so a command saved before it has run restores with no
		// added comment.
		out.putSerializable(KEY_ADDED_COMMENT, mAddedComment);
	}

	@Override
	public void load(Bundle in) throws Exception {
		super.load(in);
		mTargetId = in.getString(KEY_TARGET_ID);
		mMessage = in.getString(KEY_MESSAGE);
		// save writes either a FacebookComment or null under this key, so the cast holds for
		// bundles that save produced.
		mAddedComment = (FacebookComment)in.getSerializable(KEY_ADDED_COMMENT);
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT, ctx);

		try {
			/* post the comment */
			HttpPost postRequest = buildPostCommentRequest(account);
			HttpResponse postResponse = client.execute(postRequest);

			String postResponseString = EntityUtils.toString(postResponse.getEntity());
			GraphUtils.checkFQLError(postResponseString);

			/* json reponse should contain comment id */
			JSONObject json = new JSONObject(postResponseString);
			// getString throws when the reply has no "id" field, which ends execute through the
			// catch below and skips the GET.
			String commentId = json.getString("id");

			/* fetch the added comment, appending the access token */
			String getCommentUrl = String.format(GET_COMMENT_URL, commentId);
			getCommentUrl += "&access_token=" + account.getAccessToken();

			HttpGet getRequest = new HttpGet(getCommentUrl);
			HttpResponse getResponse = client.execute(getRequest);

			String responseString = EntityUtils.toString(getResponse.getEntity());
			GraphUtils.checkFQLError(responseString);

			/* 
			 * transform raw JSON to FacebookComment using response handler
			 */
			FacebookCommentResponseHandler handler = new FacebookCommentResponseHandler(mTargetId);
			handler.handleResponse(ctx, responseString);
			mAddedComment = handler.getComment();

			// The handler leaves the comment null when the GET body has no tokens; nothing is then
			// stored locally and getAddedComment returns null.
			if (mAddedComment != null) {
				/* update local storage */
				DataService.DataServiceConnection dataServiceConnection = new DataService.DataServiceConnection(ctx);
				IDataService dataService = null;
				try {
					dataService = dataServiceConnection.bind();
					dataService.addComment(mTargetId, mAddedComment);
				} finally {
					// unbind runs only after bind returned a service; if bind threw, dataService
					// is still null and no unbind is attempted.
					if(dataService != null){
						dataServiceConnection.unbind();
					}
				}	
			}
		} catch (Exception e) {
			// Logged and rethrown, so the caller still sees the original failure.
			Log.i(TAG, "Failed to add comment", e);
			throw e;

		} finally {
			// Both requests share this one client, and it is closed on success and failure alike.
			client.close();
		}

	}

	private HttpPost buildPostCommentRequest(FacebookAccount account) throws UnsupportedEncodingException{
		
		HttpPost post = new HttpPost(String.format(POST_COMMENT_URL, mTargetId));
		
		// The message and token go in the form body rather than the URL, encoded as UTF-8 so
		// non-ASCII text is kept.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
		pairs.add(new BasicNameValuePair("message", mMessage));
		pairs.add(new BasicNameValuePair("access_token", account.getAccessToken()));
		
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
		post.setEntity(entity);
		
		return post;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String getExecutionId() {
		// Built from the target alone, e.g. target "123" gives "AddComment123", so two comments on
		// the same object share one id.
		return "AddComment" + mTargetId;
	}
	
	public FacebookComment getAddedComment(){
		return mAddedComment;
	}
}
