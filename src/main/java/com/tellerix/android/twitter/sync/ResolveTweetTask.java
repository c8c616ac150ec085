/*
 * Turns one searched tweet into a stored hashtag item. execute parses the Status into a TweetFull,
 * resolves its links and fetches screen-sized previews for article links. It then picks one image
 * entry and copies the author, text, image, ids and times into a HashtagItemInfo, which goes to
 * the shared publisher. getTaskGroup groups these tasks by hashtag.
 */
package com.tellerix.android.twitter.sync;

import android.graphics.Point;

import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitterfeed.extras.FetchTools;
import com.tellerix.android.twitterfeed.extras.TwitterUtils;
import com.tellerix.android.twitterfeed.screens.ExpandedTweetActivity;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.feedcommon.hashtag.NetworkType;
import com.tellerix.feedcommon.sync.SyncPerformerException;
import com.tellerix.feedcommon.sync.SyncPerformerTask;
import com.tellerix.feedcommon.sync.SyncRecordStats;

import java.io.IOException;

import org.json.JSONObject;

import twitter4j.Status;

class ResolveTweetTask implements SyncPerformerTask {
    private static final String TAG = ResolveTweetTask.class.getSimpleName();

    private static final boolean LOG = false;

    private final Status mStatus;
    private final String mHashtag;
    private final Point mScreenSize;
    private final HashtagItemsPublisher mPublisher;
    private final long mFetchTime;

    public ResolveTweetTask(Status status, String hashtag, Point screenSize, HashtagItemsPublisher publisher, long fetchTime) {
        mStatus = status;
        mHashtag = hashtag;
        mScreenSize = screenSize;
        mPublisher = publisher;
        mFetchTime = fetchTime;
    }

    @Override
    public void execute(SyncRecordStats record) throws SyncPerformerException, IOException, DBStoreException, ParseException,
            TokenExpiredException {
        HashtagItemInfo item = fetchHashtagInfo(mStatus);
        mPublisher.publish(item);
    }

    @Override
    public Object getTaskGroup() {
        return mHashtag;
    }

    /**
     * A null status yields a null item, which execute still passes to the publisher.
     */
    private HashtagItemInfo fetchHashtagInfo(Status status) {
        HashtagItemInfo item;
        if (status == null) {
            item = null;
        } else {
            item = new HashtagItemInfo();

            TweetFull parsedTweet = fetchFullTweet(status);
            // TweetFull stores the screen name in mTweetRealName, so this gives e.g. "@someuser".
            item.authorName = "@" + parsedTweet.mTweetRealName;
            item.message = parsedTweet.mTweetText;
            TweetExtendedInfo info = TwitterUtils.findBiggestImageInfo(parsedTweet.mExtendedInfo);
            // Without a chosen entry, the image fields keep their HashtagItemInfo defaults.
            if (info != null) {
                item.imgUrl = info.mImageUrl;
                item.imgWidth = info.mImageWidth;
                item.imgHeight = info.mImageHeight;
                item.isVideo = TwitterUtils.isVideo(item.imgUrl);
            }
            item.tag = mHashtag;
            item.postId = String.valueOf(parsedTweet.mTweetID);
            item.feed = NetworkType.TWITTER;
            item.createTime = parsedTweet.mTweetTimestamp.getTime();
            item.intentData = ExpandedTweetActivity.getExpandedViewBrowserUrl(parsedTweet);
            item.fetchTime = mFetchTime;
        }
        return item;
    }

    /**
     * resolveTinyUrls runs first because it can turn ARTICLE entries that point at an image into
     * MEDIA entries, which then skip the preview fetch. Preview requests pass the screen width and
     * height.
     */
    private TweetFull fetchFullTweet(Status status) {
        TweetFull parsedTweet = new TweetFull(status);
        if (parsedTweet.hasExtendedInfo()) {
            parsedTweet.resolveTinyUrls();
            for (int i = 0; i < parsedTweet.mExtendedInfo.size(); i++) {
                TweetExtendedInfo info = parsedTweet.mExtendedInfo.get(i);
                if (info.mType == TweetExtendedInfo.infoType.ARTICLE) {
                    String url = info.mUrl;
                    try {
                        JSONObject result = FetchTools.fetchImageByUrl(url, mScreenSize.x, mScreenSize.y);
                        parsedTweet.updateExtendedInfo(result, info);
                    } catch (Exception e) {
                        // ignored: the tweet is kept without this preview
                    }
                    // updateExtendedInfo may have removed the current entry, and stepping i back
                    // keeps the loop on the entry that moved into its place. For example, with [A,
                    // B] and A removed at i = 0, i becomes -1, then 0, and B is checked next.
                    if (!parsedTweet.mExtendedInfo.contains(info)) {
                        i--;
                    }
                }
            }
        }
        return parsedTweet;
    }
}
