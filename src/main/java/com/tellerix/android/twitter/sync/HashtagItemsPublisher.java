/*
 * Sink for hashtag items: publish accepts one item, and flush stores any still held back.
 */
package com.tellerix.android.twitter.sync;

import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;

interface HashtagItemsPublisher {
    void publish(HashtagItemInfo item) throws DBStoreException;

    void flush() throws DBStoreException;
}
