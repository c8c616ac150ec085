/*
 * Serves a read-only media feed built from the stored tweets: query walks every tweet row, loads
 * the full tweet and attaches its extended-info rows, then keeps one image entry per tweet as a
 * row of a seven-column MatrixCursor. Tweets with no image info found are left out. All four write
 * and type operations answer with fixed results or throw.
 */
package com.tellerix.android.inqtwitterfeedlib.mediafeed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.tellerix.android.twitter.data.INQTwitterDB;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.extras.TwitterUtils;
import com.tellerix.android.twitterfeed.screens.ExpandedTweetActivity;

/**
 * Twitter provider for the MediaFeed service.
 * 
 * Lists the tweets that carry an image, with the author name, the image url,
 * the image size, the creation time, the type (video or link) and the browser
 * url of the tweet's expanded view.
 */
public class MediaFeedContentProvider extends ContentProvider {
    private static final String TAG = "MediaFeedContentProvider";
    private static final boolean LOG = false;

    /**
     * Nothing to set up here, because the database is fetched from TwitterContext on each query.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Any exception while reading makes this return null rather than a partial cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        INQTwitterDB db = TwitterContext.getDB();
        Cursor tweetsCursor = null;
        try {
            tweetsCursor = db.getAllTweets();
            cursor = wrapInCursor(db, tweetsCursor);
        } catch (Exception e) {
            Log.w(TAG, "Failed to query feed", e);
        } finally {
            if (tweetsCursor != null) {
                tweetsCursor.close();
            }
        }

        return cursor;
    }

    /**
     * Reads the tweet id from the "uid" column of each row, loads that tweet, and adds its
     * extended-info rows to the tweet's mExtendedInfo list before picking its feed values.
     */
    private Cursor wrapInCursor(INQTwitterDB db, Cursor tweetsCursor) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "author", "image_url", "width", "height", "created_time",
                "type", "intent_data" });

        // An empty tweet cursor returns a MatrixCursor that has the column names and no rows.
        if (tweetsCursor.moveToFirst()) {
            do {
                long id = tweetsCursor.getLong(tweetsCursor.getColumnIndex("uid"));
                TweetFull tweet = TwitterContext.getDB().getTweet(id);
                Cursor extendedInfoCursor = TwitterContext.getDB().getExtendedTweetCursor(id);

                if (extendedInfoCursor != null) {
                    // The extended-info cursor starts before its first row, so moveToNext visits
                    // every row, including the first.
                    while (extendedInfoCursor.moveToNext()) {
                        String url = extendedInfoCursor.getString(extendedInfoCursor.getColumnIndex("url"));

                        int type = extendedInfoCursor.getInt(extendedInfoCursor.getColumnIndex("type"));

                        // Only a stored type of 0 means ARTICLE; any other value, such as 1 or 2,
                        // is treated as MEDIA.
                        TweetExtendedInfo.infoType infoType = (type == 0) ? TweetExtendedInfo.infoType.ARTICLE
                                : TweetExtendedInfo.infoType.MEDIA;

                        TweetExtendedInfo extendedInfo = new TweetExtendedInfo(infoType, url);

                        extendedInfo.mTitle = extendedInfoCursor.getString(extendedInfoCursor.getColumnIndex("title"));

                        extendedInfo.mText = extendedInfoCursor.getString(extendedInfoCursor.getColumnIndex("text"));

                        extendedInfo.mImageUrl = extendedInfoCursor.getString(extendedInfoCursor
                                .getColumnIndex("imageUrl"));

                        extendedInfo.mImageWidth = extendedInfoCursor.getInt(extendedInfoCursor
                                .getColumnIndex("imageWidth"));

                        extendedInfo.mImageHeight = extendedInfoCursor.getInt(extendedInfoCursor
                                .getColumnIndex("imageHeight"));

                        // Marked as loaded because every field was just filled from the stored
                        // columns.
                        extendedInfo.mLoaded = true;

                        tweet.mExtendedInfo.add(extendedInfo);
                    }
                    extendedInfoCursor.close();
                }

                // A null row means no image info was found for this tweet, so the tweet adds no
                // row.
                Object[] row = getMediaFeedValues(tweet);
                if (row != null) {
                    cursor.addRow(row);
                }
            } while (tweetsCursor.moveToNext());
        }

        return cursor;
    }

    /**
     * Builds a row in the same order as the column names in wrapInCursor, using the info that
     * findBiggestImageInfo returns. The image url is passed through Uri.decode, and the time is
     * epoch milliseconds. The type comes from the info's own url, not its image url, and is
     * "video" only when isVideo accepts it, otherwise "link".
     */
    private Object[] getMediaFeedValues(TweetFull tweet) {
        Object[] values = null;
        TweetExtendedInfo extendedInfo = TwitterUtils.findBiggestImageInfo(tweet.mExtendedInfo);
        if (extendedInfo != null) {
            values = new Object[] { tweet.mTweetRealName, Uri.decode(extendedInfo.mImageUrl), extendedInfo.mImageWidth,
                    extendedInfo.mImageHeight, tweet.mTweetTimestamp.getTime(),
                    TwitterUtils.isVideo(extendedInfo.mUrl) ? "video" : "link",
                    ExpandedTweetActivity.getExpandedViewBrowserUrl(tweet) };
        }
        return values;
    }

    @Override
    public String getType(Uri uri) {
        // The same type string is returned for every uri.
        return "media_feed/twitter";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The feed is read-only, so inserts, deletes and updates all throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
