/*
 * Posts a comment to a media item on the API and mirrors it locally, so the comment can show
 * before the server answers. execute first inserts a pending row through CommentsDAO, then
 * postComment sends a form-encoded POST carrying the access token and text. The reply is parsed by
 * InstagramPostCommentResponseHandler, and its values confirm the pending row; any exception marks
 * that row FAILED instead. save and load keep the post id and text in a Bundle, so a command built
 * with the no-argument constructor and then loaded can run later.
 */
package com.tellerix.android.instagram.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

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

public class PostCommentCommand extends InstagramActiveCommand {
    /**
     * The %s is filled with the media's server id, not the local row id.
     */
    private static final String LINK = com.tellerix.android.instagram.InstagramSettings.API_URL + "/media/%s/comments";
    private static final String KEY_POST_ID = "CommentPostCommand.postId";
    private static final String KEY_COMMENT_TEXT = "CommentPostCommand.commentText";

    /**
     * Local media row id; postComment looks up the matching server id from it.
     */
    private long mPostId;
    private String mCommentText;


    public PostCommentCommand(long id, String commentText) {
        mPostId = id;
        mCommentText = commentText;
    }

    /**
     * Leaves the fields at 0 and null, so load must run before execute.
     */
    public PostCommentCommand() {

    }

    @Override
    public void save(Bundle inState) {
        super.save(inState);
        inState.putLong(KEY_POST_ID, mPostId);
        inState.putString(KEY_COMMENT_TEXT, mCommentText);
    }

    @Override
    public void load(Bundle inState) throws Exception {
        super.load(inState);
        mPostId = inState.getLong(KEY_POST_ID);
        mCommentText = inState.getString(KEY_COMMENT_TEXT);
    }

    @Override
    protected void execute(Context ctx, InstagramAccount account) throws Exception {
        // The row id stays null until the insert succeeds, so a failure in getCurrentUserId or the
        // insert never updates a row that was not created.
        Long id = null;
        try {
            long userId = account.getCurrentUserId(ctx);
            // The row is inserted before the network call, so the comment is stored even if the
            // request then fails.
            id = CommentsDAO.insertPendingComment(ctx, mPostId, mCommentText, userId);
            ContentValues comment = postComment(ctx, account.getAccessToken(), mPostId, mCommentText);
            // Uses the local row id together with the parsed server values, so the same row moves
            // from pending to confirmed.
            CommentsDAO.confirmPendingComment(ctx, userId, mPostId, id, comment);
        } catch (Exception e) {
            if (id != null) {
                CommentsDAO.updateCommentStatusById(ctx, id , InstagramComment.Status.FAILED);
            }
            // Rethrown after the status change so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * A new client is opened for each call and closed in finally, on both the success and error
     * paths.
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
	
			// UTF-8 encoding keeps non-ASCII comment text intact in the form body.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
			httpPost.setEntity(entity);

            HttpResponse response = client.execute(httpPost);
            HttpEntity he = response.getEntity();
            in = he.getContent();

            InstagramPostCommentResponseHandler commentHandler = new InstagramPostCommentResponseHandler();
            commentHandler.handleResponse(ctx, in);

            return commentHandler.getComment();
        } finally {
            // in is still null if the request failed before the body was obtained.
            if (in != null) {
                in.close();
            }
            client.close();
        }
    }

    @Override
    public String getExecutionId() {
        // Example: post 5 with text "hi" gives "PostComment5:hi"; the same post and text always
        // give the same id.
        return "PostComment" + mPostId + ":" + mCommentText;
    }

}
