/*
 * Removes the current user's like from a media item with an HTTP DELETE, and updates the local
 * like state around the request. execute calls MediaDAO.updateSelfLike with one pair of flags
 * before the request, another after a parsed success, and a third in the catch block, then
 * rethrows. The local row id and the server id are both kept, because the local update and the URL
 * need different ids. save and load carry both ids in a Bundle.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;

public class UnlikePostCommand extends InstagramActiveCommand {
    /**
     * The first %s is the media server id and the second is the access token, both set in execute.
     */
    public static final String LINK = com.tellerix.android.instagram.InstagramSettings.API_URL + "/media/%s/likes?access_token=%s";

    private static final String KEY_ID = "LikePostCommand.id";
    private static final String KEY_SERVER_ID = "LikePostCommand.serverId";

    /**
     * Created with each instance rather than saved, so a command rebuilt through load gets a fresh
     * handler.
     */
    private ResponseHandler mReponseHandler = new InstagramResponseHandler();
    /**
     * Local media row id, used only for the MediaDAO updates.
     */
    private long mId;
    private String mServerId;

    public UnlikePostCommand() {

    }

    public UnlikePostCommand(long id, String serverId) {
        mId = id;
        mServerId = serverId;
    }


    @Override
    public void save(Bundle inState) {
        super.save(inState);
        inState.putLong(KEY_ID, mId);
        inState.putString(KEY_SERVER_ID, mServerId);
    }

    @Override
    public void load(Bundle inState) throws Exception {
        super.load(inState);
        mId = inState.getLong(KEY_ID);
        mServerId = inState.getString(KEY_SERVER_ID);
    }


    @Override
    protected void execute(Context ctx, InstagramAccount account) throws Exception {
        HttpDelete delete = new HttpDelete(String.format(LINK, mServerId,
                account.getAccessToken()));
        AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT, ctx);
        InputStream in = null;
        // Read before the try, so the catch block can use selfId in its rollback call.
        long selfId = account.getCurrentUserId(ctx);
        try {
            // The local state changes before the request is sent, so it updates at once.
            MediaDAO.updateSelfLike(ctx, mId, selfId, false, true);
            HttpResponse response = client.execute(delete);
            HttpEntity he = response.getEntity();
            in = he.getContent();
            // Any exception from parsing goes to the catch block, like a network failure does.
            mReponseHandler.handleResponse(ctx, in);
            MediaDAO.updateSelfLike(ctx, mId, selfId, false, false);
        } catch (Exception e) {
            // Runs on any failure after the first update, then rethrows so the caller sees the
            // error.
            MediaDAO.updateSelfLike(ctx, mId, selfId, true, false);
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            client.close();
        }
    }

    @Override
    public String getExecutionId() {
        // Example: server id "abc" gives "Likingabc".
        return "Liking" + mServerId;
    }


}
