/*
 * Re-sends a comment that already exists as a local row, found by its row id. execute loads the
 * row, sets it back to PENDING, posts its text to its media with the same form-encoded POST as a
 * new comment, and confirms the row with the parsed reply. Any exception marks the row FAILED and
 * is rethrown. If the row is missing, execute only logs a warning and posts nothing. save and load
 * keep just the comment row id.
 */
package com.tellerix.android.instagram.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.instagram.provider.CommentsDAO;
import com.tellerix.android.instagram.provider.InstagramComment;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.rest.util.InstagramActiveCommand;
import com.tellerix.android.instagram.util.InstagramAccount;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ResendCommentCommand extends InstagramActiveCommand {
    private static final String TAG = ResendCommentCommand.class.getSimpleName();

    private static final String LINK = com.tellerix.android.instagram.InstagramSettings.API_URL + "/media/%s/comments";
    private static final String KEY_COMMENT_ID = "ResendCommentCommand.postId";

    /**
     * Local comment row id; the media id and the text are both read from this row when the command
     * runs.
     */
    private long mCommentId;


    public ResendCommentCommand(long commentId) {
        mCommentId = commentId;
    }

    /**
     * Used before load; the id stays 0 until load sets it.
     */
    public ResendCommentCommand() {

    }

    @Override
    public void save(Bundle inState) {
        super.save(inState);
        inState.putLong(KEY_COMMENT_ID, mCommentId);
    }

    @Override
    public void load(Bundle inState) throws Exception {
        super.load(inState);
        mCommentId = inState.getLong(KEY_COMMENT_ID);
    }

    @Override
    protected void execute(Context ctx, InstagramAccount account) throws Exception {
        try {
            InstagramComment comment = CommentsDAO.selectSingleCommentById(ctx, mCommentId, null);
            // A missing row ends the command quietly: no request is made and no status is changed.
            if (comment == null) {
                Log.w(TAG, "ResendCommentCommand called for non-existing comment");
            } else {
                long mediaId = comment.mediaId;
                long selfId = account.getCurrentUserId(ctx);

                // The status goes back to PENDING before the network call, so the row does not
                // stay FAILED while the retry is running.
                CommentsDAO.updateCommentStatusById(ctx, mCommentId, InstagramComment.Status.PENDING);

                // comment.mediaId is a local row id; postComment maps it to the server id for the
                // URL.
                ContentValues cv = postComment(ctx, account.getAccessToken(), comment.mediaId, comment.text);
                // The existing row id is confirmed in place, so no second copy of the comment is
                // made.
                CommentsDAO.confirmPendingComment(ctx, selfId, mediaId, mCommentId, cv);
            }
        } catch (Exception e) {
            // This also runs when the lookup itself throws, so the row is set to FAILED even if it
            // was never read.
            CommentsDAO.updateCommentStatusById(ctx, mCommentId, InstagramComment.Status.FAILED);
            throw e;
        }
    }

    /**
     * Opens a client for this call only and closes both it and the response stream in finally.
     */
    private ContentValues postComment(Context ctx, String accessToken, long id, String commentText) throws Exception {
        AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT, ctx);
        InputStream in = null;
        try {
            // The API takes the media's server id, not the local row id.
            HttpPost httpPost = new HttpPost(String.format(LINK, MediaDAO.selectServerIdById(ctx, id)));
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("access_token", accessToken));
			
			pairs.add(new BasicNameValuePair("text", commentText));
	
			// UTF-8 form encoding of the token and the text.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
			httpPost.setEntity(entity);

            HttpResponse response = client.execute(httpPost);
            HttpEntity he = response.getEntity();
            in = he.getContent();

            InstagramPostCommentResponseHandler commentHandler = new InstagramPostCommentResponseHandler();
            // Parses the body; getComment then returns the values used to confirm the row.
            commentHandler.handleResponse(ctx, in);

            return commentHandler.getComment();
        } finally {
            // Null when execute threw before the entity content was read.
            if (in != null) {
                in.close();
            }
            client.close();
        }
    }

    @Override
    public String getExecutionId() {
        // Keyed by the comment row id alone, so for example row 12 gives "ResendComment12".
        return "ResendComment" + mCommentId;
    }

}
