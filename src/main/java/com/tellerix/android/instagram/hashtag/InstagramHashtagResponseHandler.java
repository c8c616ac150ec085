/*
 * Turns one page of hashtag search results into hashtag feed entries. The base handler stores the
 * parsed rows first. The server ids of the media rows in mResult are then fed lazily into a media
 * query. Each returned media row is mapped to a HashtagItemInfo stamped with this handler's tag
 * and fetch time, and the batch is written through HashtagDAO. An insert failure is logged and
 * rethrown as DBStoreException.
 */
package com.tellerix.android.instagram.hashtag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.tellerix.android.instagram.InstagramSettings;
import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.rest.InstagramFeedResponseHandler;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.feedcommon.hashtag.NetworkType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Response handler for Hashtag feed
 */
public class InstagramHashtagResponseHandler extends InstagramFeedResponseHandler {

    private static final String TAG = InstagramHashtagResponseHandler.class.getSimpleName();

    /**
     * Copied into the tag field of each stored item.
     */
    private final String mTag;

    /**
     * Copied into the fetchTime of each stored item.
     */
    private final long mFetchTime;

    public InstagramHashtagResponseHandler(FeedPaginationHandler paginationHandler, String tag, long fetchTime) {
        super(paginationHandler, 0, false);
        mTag = tag;
        mFetchTime = fetchTime;
    }

    @Override
    protected void storeResult(Context context) throws DBStoreException {
        // Runs first so the media rows from mResult are already in the database when they are
        // queried back below.
        super.storeResult(context);

        // query media from DB by server ids
        Cursor cursor = MediaDAO.queryMediaByServedIds(context.getContentResolver(), new Iterable<String>() {

            @Override
            public Iterator<String> iterator() {
                return new Iterator<String>() {

                    // Index of the entry hasNext last found, starting at -1 so the first scan
                    // begins at 0. next reads this index without advancing it, so each next must
                    // follow exactly one hasNext call, and a second hasNext without a next moves
                    // past an entry.
                    private int mCurrentIndex = -1;

                    @Override
                    public boolean hasNext() {
                        // Skips entries whose content type is not media; e.g. with types [user,
                        // media, media] the first hasNext stops at index 1 and the second at index
                        // 2.
                        for (int i = mCurrentIndex + 1; i < mResult.size(); i++) {
                            ContentValues cv = mResult.get(i);
                            if (InstagramContract.getContentValuesType(cv) == InstagramContract.CONTENT_TYPE_MEDIA) {
                                mCurrentIndex = i;
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public String next() {
                        ContentValues media = mResult.get(mCurrentIndex);
                        return media.getAsString("server_id");
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        });
        if (cursor == null) {
            return;
        }

        List<HashtagItemInfo> hashtagItemInfos;
        try {
            // With no matching rows the method returns before HashtagDAO is called, so an empty
            // batch is never inserted.
            if (!cursor.moveToFirst()) {
                return;
            }
            hashtagItemInfos = new ArrayList<HashtagItemInfo>();
            // One object is reused for every row; each item copies its field values out before the
            // next row is read into it.
            InstagramMedia media = new InstagramMedia();
            do {
                MediaDAO.readCursor(cursor, media);

                HashtagItemInfo item = new HashtagItemInfo();
                item.postId = media.serverId;
                item.imgWidth = InstagramSettings.INSTAGRAM_IMAGE_WIDTH;
                item.imgHeight = InstagramSettings.INSTAGRAM_IMAGE_HEIGHT;
                item.imgUrl = media.imageStandard;
                item.authorName = media.creatorName;
                item.message = media.captionText;
                item.tag = mTag;
                item.intentData = "details://com.tellerix.android.instagram/" + media.id;
                item.feed = NetworkType.INSTAGRAM;
                // Scaled by 1000 from seconds to milliseconds, e.g. 1500000000 becomes
                // 1500000000000.
                item.createTime = media.createdTime * 1000L;
                item.isVideo = media.getMediaType() == InstagramMedia.Type.VIDEO;
                item.fetchTime = mFetchTime;
                hashtagItemInfos.add(item);
            } while (cursor.moveToNext());
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws, and before
            // the insert runs.
            cursor.close();
        }

        try {
            HashtagDAO.insertHashtagItems(context, NetworkType.INSTAGRAM,
                    hashtagItemInfos.toArray(new HashtagItemInfo[hashtagItemInfos.size()]));
        } catch (Exception e) {
            Log.w(TAG, "Failed to insert hashtag items", e);
            // Wrapped so callers see the same DBStoreException type that super.storeResult
            // declares.
            throw new DBStoreException(e);
        }
    }
}
