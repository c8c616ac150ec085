/*
 * Runs a Graph API search for one hashtag and streams the result into a feed response handler that
 * tags every post it fills. execute puts the URL-encoded tag into the search URL, requests it with
 * the account's access token, and passes the body to TagSupportedResponseHandler. The tag is saved
 * to and restored from Bundles at two levels, the command and its handler. The command's load
 * copies the restored tag into the handler.
 */
package com.tellerix.android.newsfeed.hashtag;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.rest.FacebookFeedResponseHandler;
import com.tellerix.facebook.rest.FetchPostsCommand;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.facebook.util.CommandUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FetchPostsByTagsCommand extends FacebookAccountAwareCommand implements ResponseHandlerCommand {

    private static final boolean LOG = true;
    /**
     * The log tag is taken from FetchPostsCommand, so this command's log lines appear under that
     * class's name.
     */
    private static final String TAG = FetchPostsCommand.class.getSimpleName();
    
    /**
     * The single %s is replaced in execute by the URL-encoded tag. The rest of the string fixes
     * the requested fields, including one-item likes and comments with summaries.
     */
    private static final String FETCH_FEED_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/search?q=%s"
            + "&" + "fields=id,type,status_type,from.fields(id,name,picture),"
            + "to,picture,description,story,message,caption,name,"
            + "created_time,updated_time,likes.limit(1).fields(id,name,picture).summary(true),"
            + "comments.limit(1).fields(id).summary(true),"
            + "link,place.fields(id,name,picture),"
            + "application,with_tags";

    public static class TagSupportedResponseHandler extends FacebookFeedResponseHandler {

        private String mTag;

        /**
         * mPage changes only through load, which reads back the value save stored as mPage+1. For
         * example, a new handler is at page 1, after one save/load it is at 2, and after another
         * it is at 3. At 3, handleNextPage stops following further pages.
         */
        private int mPage = 1;

        public TagSupportedResponseHandler() {

        }
        
        public TagSupportedResponseHandler(String tag) {
            mTag = tag;
        }

        @Override
        protected boolean shouldStopFetching(String postId) {
            // Fetching stops once a post already stored as a draft with this id carries this tag.
            // An id that is not found keeps fetching going.
            BasicFacebookPost post = mDataService.getDraftPostById(postId);
            return post == null ? false: post.hasHashTag(mTag);
        }

        @Override
        protected void postFillPost(BasicFacebookPost post) {
            // Every post this handler fills gets the handler's tag, so later hasHashTag checks can
            // match it.
            post.addHashTag(mTag);
        }
        
        @Override
        protected void handleNextPage(Context context, String pageUrl)
                throws InstantiationException, IllegalAccessException {
            if (mPage <= 2) {
                super.handleNextPage(context, pageUrl);
            }
        }

        @Override
        public void save(Bundle bundle) {
            super.save(bundle);
            bundle.putString("hashtag", mTag);
            // The page is stored one ahead, so the restored handler counts one more page than the
            // one that saved it.
            bundle.putInt("page", mPage+1);
        }

        @Override
        public void load(Bundle bundle) {
            super.load(bundle);
            mTag = bundle.getString("hashtag");            
            mPage = bundle.getInt("page");
        }
        
        public void setTag(String tag) {
            mTag = tag;
        }
    }

    private final TagSupportedResponseHandler mResponseHandler;

    private String mTag;

    /**
     * This constructor leaves the tag null. load must run before execute so that the URL and the
     * handler get a tag.
     */
    public FetchPostsByTagsCommand() {
        mResponseHandler = new TagSupportedResponseHandler();
    }
    
    public FetchPostsByTagsCommand(String tag) {
        mTag = tag;
        mResponseHandler = new TagSupportedResponseHandler(tag);
    }
    
    @Override
    public void save(Bundle bundle) {
        super.save(bundle);
        bundle.putString("FetchPostsByTagsCommand.tag", mTag);
    }

    @Override
    public void load(Bundle bundle) throws Exception {
        super.load(bundle);
        mTag = bundle.getString("FetchPostsByTagsCommand.tag");   
        // The handler is created in the constructor, possibly without a tag, so the restored tag
        // has to be pushed into it here.
        mResponseHandler.setTag(mTag);
    }


    @Override
    protected void execute(Context context, FacebookAccount account)
            throws Exception {
        // This is reset on every run, so posts found by a tag search are never inserted as visible
        // posts.
        mResponseHandler.setInsertVisiblePosts(false);
        String accessToken = account.getAccessToken();
        // Without a token, nothing is requested and the run ends after the warning.
        if (accessToken == null) {
            Log.w(TAG, "we don't have access token");
        } else {
            if (LOG) {
                Log.d(TAG, "fetching feed");
            }
            String fetchUrl = String.format(FETCH_FEED_URL,
                    Uri.encode(mTag));
            InputStream in = CommandUtils.httpGetGraphAPIUrl(context, fetchUrl, accessToken);

            try {
                mResponseHandler.handleResponse(context,
                        new BufferedInputStream(in));

            } finally {
                // The response stream is closed even when the handler throws.
                in.close();
            }
        }
    }

    @Override
    public String getExecutionId() {
        // Every instance returns this same id, whatever its tag.
        return "FetchPostsCommand";
    }

    @Override
    public FacebookFeedResponseHandler getResponseHandler() {
        return mResponseHandler;
    }

}
