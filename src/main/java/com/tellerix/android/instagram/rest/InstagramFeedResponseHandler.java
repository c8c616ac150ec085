/*
 * Parses a feed response into a flat list of ContentValues rows, links author rows to their media
 * and comment rows, and bulk-inserts the rows through the content resolver. handleResponse runs a
 * fixed sequence. It resets mResult, lets the base class walk the root object, which calls back
 * into handleRootObject for "data" and "pagination", resolves dependencies and then stores the
 * rows. The row order produced by InstagramJsonParser matters, because each author row is matched
 * with the nearest media or comment row before it.
 */
package com.tellerix.android.instagram.rest;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.feedcommon.exceptions.DBStoreException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InstagramFeedResponseHandler extends InstagramResponseHandler {
	
	 private static final boolean LOG = true;
	 /** The tag. */
	  private static final String TAG = InstagramFeedResponseHandler.class.getSimpleName();
	  
	  /**
	   * May be null; a next page link is then read but dropped.
	   */
	  private final FeedPaginationHandler mPaginationHandler;
    private final long mFeedUpdateId;
    private final boolean mIsFeed;
    protected List<ContentValues> mResult;
    
    /**
     * With isFeed false, media rows are stored without the is_feed_media flag; the public
     * constructor always passes true.
     */
    protected InstagramFeedResponseHandler(FeedPaginationHandler paginationHandler, long feedUpdateId, boolean isFeed) {
        mPaginationHandler = paginationHandler;
        mFeedUpdateId = feedUpdateId;
        mIsFeed = isFeed;
    }
    
    public InstagramFeedResponseHandler(FeedPaginationHandler paginationHandler, long feedUpdateId) {
        this(paginationHandler, feedUpdateId, true);
    }

    @Override
    public void handleResponse(Context ctx, InputStream stream) throws Exception {
      if (LOG) Log.d(TAG, "Parsing Instagram feed, update counter = " + mFeedUpdateId);
      
      // A fresh list per call, so rows from an earlier response are not inserted again when the
      // handler is reused.
      mResult = new ArrayList<ContentValues>();
      super.handleResponse(ctx, stream);
      // Must run after all rows are parsed and before storeResult, or rows would be stored without
      // user_id and last_update.
      resolveDependencies();
      storeResult(ctx);
    }
    
    @Override
    protected void handleRootObject(Context ctx, InstagramJsonParser parser, String objectName) throws Exception {
        if ("data".equals(objectName)) {
            // The value may be one media object or an array of them; parseFeedData reads the next
            // token itself.
            parser.parseFeedData(mResult);
        } else if ("pagination".equals(objectName)) {
            handlePagination(ctx, parser);
        } else {
            parser.skipChildren();
        }
    }

    private void handlePagination(Context ctx, InstagramJsonParser parser) throws Exception {
        String nextPageLink = parser.parsePagination();
        if (nextPageLink != null && mPaginationHandler != null) {
            mPaginationHandler.handleNextPage(nextPageLink);
        }
    }
    
    /**
     * Links each user row to the last media or comment row that precedes it.
     */
    protected void resolveDependencies() {
        // Example: rows [media M, media author with _id "42", comment C, comment author with _id
        // "7"] give M.user_id = 42 and C.user_id = 7, with the text id converted by getAsLong. An
        // author row with no earlier media or comment row is left unlinked.
        ContentValues mediaDependency = null;
        ContentValues commentDependency = null;
        for (ContentValues contentValues : mResult) {
            int type = InstagramContract.getContentValuesType(contentValues);
            switch (type) {
            case InstagramContract.CONTENT_TYPE_MEDIA:
                mediaDependency = contentValues;
                contentValues.put("last_update", mFeedUpdateId);
                if (mIsFeed) {
                    contentValues.put("is_feed_media", 1);
                }
                break;
                
            case InstagramContract.CONTENT_TYPE_MEDIA_AUTHOR:
                if (mediaDependency != null) {
                    mediaDependency.put("user_id", contentValues.getAsLong("_id"));    
                }
                break;
                
            case InstagramContract.CONTENT_TYPE_COMMENT:
                commentDependency = contentValues;
                break;
            
            case InstagramContract.CONTENT_TYPE_COMMENT_AUTHOR:
                if (commentDependency != null) {
                    commentDependency.put("user_id", contentValues.getAsLong("_id"));  
                }
                break;

            // Like author rows and any other row types pass through unchanged.
            default:
                break;
            }
        }    
    }
    
    protected void storeResult(Context ctx) throws DBStoreException {
        // With no rows nothing is inserted, and the insertion count keeps its current value, which
        // is 0 for a new handler.
        if (!mResult.isEmpty()) {
            try {
              // Any failure from the provider is wrapped in a DBStoreException.
              mInsertionsCount = ctx.getContentResolver().bulkInsert(InstagramContract.CONTENT_URI, mResult.toArray(new ContentValues[mResult.size()]));
            } catch (Exception e) {
                throw new DBStoreException(e);
            }
        }
    }

    public int getInsertionsCount() {
        return mInsertionsCount;
    }
    
    private int mInsertionsCount;
    
    public interface FeedPaginationHandler {
        void handleNextPage(String nextPageUrl);
    }
}
