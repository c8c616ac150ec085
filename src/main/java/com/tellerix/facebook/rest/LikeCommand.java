/*
 * Likes or unlikes a Graph object. execute first marks the object as liking-in-progress in the
 * data service, then sends the request and checks the reply body for an error. Only if no error is
 * raised does it record the new like state against the current user id. The in-progress flag is
 * cleared in finally after a successful bind, and the object id and like flag persist through
 * save/load.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class LikeCommand extends FacebookActiveCommand {
	private static final String LINK = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/%s/likes";
	private static final String KEY_OBJECT_ID = "LikePostCommand.objectId";
	private static final String KEY_LIKE = "LikePostCommand.like";
	
	private String mObjectId;
	private boolean mLike;
	
	
	/**
	 * like true adds a like; false removes it.
	 */
	public LikeCommand(String objectId, boolean like) {
		mObjectId = objectId;
		mLike = like;
	}
	
	public LikeCommand() {
	}
	

	@Override
	public void save(Bundle out) {
		super.save(out);
		
		out.putString(KEY_OBJECT_ID, mObjectId);
		out.putBoolean(KEY_LIKE, mLike);
	}

	@Override
	public void load(Bundle in) throws Exception {
		super.load(in);
		
		mObjectId = in.getString(KEY_OBJECT_ID);
		mLike = in.getBoolean(KEY_LIKE);
	}

	@Override
	protected void execute(Context ctx, FacebookAccount account) throws Exception {
		IDataService s = null;
		DataService.DataServiceConnection conn = new DataService.DataServiceConnection(ctx);
		
		HttpRequestBase httpRequest = createHttpRequest(account);
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(USER_AGENT, ctx);
		
		try {
			s = conn.bind();
			// The flag is set before the network call so the pending state is visible while it
			// runs.
			s.updateLikingInProgressState(mObjectId, true);
			HttpResponse response = httpClient.execute(httpRequest);
			
			// An error in the reply throws here, which skips updateLikeState, so the stored like
			// state keeps its old value.
			GraphUtils.checkFQLError(EntityUtils.toString(response.getEntity()));
			s.updateLikeState(mObjectId, mLike, account.getCurrentUserId(ctx));
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// s is null only when bind threw, in which case no flag was set that needs clearing.
			if (s != null)
				s.updateLikingInProgressState(mObjectId, false);
			
			conn.unbind();
			httpClient.close();
		}
	}

	private HttpRequestBase createHttpRequest(FacebookAccount account) throws UnsupportedEncodingException {
		HttpRequestBase request;
		
		// A like is a POST to /{id}/likes with the form body access_token=token. An unlike is a
		// GET on the same path with method=DELETE and the token in the query string.
		if (mLike) {
			HttpPost like = new HttpPost(String.format(LINK, mObjectId));
			request = like;
			
			StringEntity entity = new StringEntity("access_token" + '=' + account.getAccessToken());
			like.setEntity(entity);
		}
		else {
			String link = String.format(LINK, mObjectId) + "?method=DELETE&access_token=" + account.getAccessToken();
			HttpGet unlike = new HttpGet(link);
			request = unlike;
		}
		
		return request;
	}

	@Override
	public String getExecutionId() {
		// The id depends only on the object, so a like and an unlike of the same object share it.
		return "Liking" + mObjectId;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public boolean isLike() {
		return mLike;
	}
}
