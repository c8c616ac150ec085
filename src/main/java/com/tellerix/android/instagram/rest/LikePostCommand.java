/*
 * Likes one media item on the server with a POST and updates the local like state before and after
 * the request. The command can be saved to a Bundle and restored from it, and a command built with
 * the no-argument constructor gets its ids from load. The shared InstagramResponseHandler only
 * checks the response meta, so a non-200 code counts as a failure.
 */
package com.tellerix.android.instagram.rest;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.rest.util.InstagramActiveCommand;
import com.tellerix.android.instagram.rest.util.ResponseHandler;
import com.tellerix.android.instagram.util.InstagramAccount;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class LikePostCommand extends InstagramActiveCommand {

    private static final String KEY_SERVER_ID = "LikePostCommand.serverId";
    private static final String KEY_ID = "LikePostCommand.id";

    /**
     * Example: the server id "123_4" gives API_URL + "/media/123_4/likes".
     */
    public static final String LINK = com.tellerix.android.instagram.InstagramSettings.API_URL + "/media/%s/likes";
    
    private String mServerId;
    private long mId;

	private ResponseHandler mReponseHandler = new InstagramResponseHandler();

    public LikePostCommand() {        
    }
    
    public LikePostCommand(long id, String serverId) {
        mId = id;
        mServerId = serverId;
    }
    
    @Override
    public void save(Bundle outState) {
        super.save(outState);
        outState.putLong(KEY_ID, mId);
        outState.putString(KEY_SERVER_ID, mServerId);
    }
    
    @Override
    public void load(Bundle savedInstance) throws Exception {
        super.load(savedInstance);
        mId = savedInstance.getLong(KEY_ID);
        mServerId = savedInstance.getString(KEY_SERVER_ID);
    }
    
    @Override
    protected void execute(Context ctx, InstagramAccount account) throws Exception {
        
        HttpPost post = new HttpPost(String.format(LINK, mServerId));
        // The access token is sent in a form-style body, not in the URL.
        StringEntity body = new StringEntity("access_token=" + account.getAccessToken());
        post.setEntity(body);

        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(USER_AGENT, ctx);
        InputStream stream = null;
        long currentMediaId = account.getCurrentUserId(ctx);
        try {
            // Mark the like as pending, then confirm or revert it depending on the response
            MediaDAO.updateSelfLike(ctx, mId, currentMediaId, true, true);
            HttpResponse feedResponse = httpClient.execute(post);
            stream = feedResponse.getEntity().getContent();
        
            mReponseHandler.handleResponse(ctx, stream);
            MediaDAO.updateSelfLike(ctx, mId, currentMediaId, true, false);
        } catch (Exception e) {
            // Any failure, including an error meta reported by the handler, reverts the local
            // state before the exception is rethrown.
            MediaDAO.updateSelfLike(ctx, mId, currentMediaId, false, false);
            throw e;
        } finally {
            // The stream is null if the request failed before a response arrived, so it is closed
            // only when it was opened; the client is closed in every case.
            if (stream != null) { 
                stream.close();
            }
            httpClient.close();
        }
    }
    
    @Override
    public String getExecutionId() {
        // Depends only on the server id, so two commands for the same media share an execution id.
        return "Liking" + mServerId;
    }
}
