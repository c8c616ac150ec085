/*
 * Buffers hashtag items from many threads and writes them to the database in groups. publish adds
 * an item under the object's lock and calls flush when the buffer reaches the batch size. flush
 * swaps the buffer out under the lock and inserts it outside the lock, so other threads can keep
 * publishing during the write. A final partial group is stored only when flush is called
 * explicitly.
 */
package com.tellerix.android.twitter.sync;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.feedcommon.hashtag.NetworkType;

import java.util.ArrayList;
import java.util.List;

class HashtagItemsBatchPublisher implements HashtagItemsPublisher {
    private static final String TAG = HashtagItemsBatchPublisher.class.getSimpleName();

    private static final boolean LOG = false;

    private final Context mContext;
    private final int mBatchSize;
    private final List<HashtagItemInfo> mItems;

    public HashtagItemsBatchPublisher(Context context, int batchSize) {
        mContext = context;
        mBatchSize = batchSize;
        mItems = new ArrayList<HashtagItemInfo>(batchSize);
    }

    @Override
    public void publish(HashtagItemInfo item) throws DBStoreException {
        synchronized (this) {
            mItems.add(item);

            // With a batch size of 5, the fifth item triggers a flush, and items that arrive
            // before that flush runs are drained by it too.
            if (mItems.size() != mBatchSize) {
                return;
            }
        }

        flush();
    }

    @Override
    public void flush() throws DBStoreException {
        HashtagItemInfo[] items;
        synchronized (this) {
            if (mItems.size() == 0) {
                return;
            }
            items = mItems.toArray(new HashtagItemInfo[mItems.size()]);
            // Items leave the buffer before the insert, so a failed insert does not put them back.
            mItems.clear();
        }

        try {
            HashtagDAO.insertHashtagItems(mContext, NetworkType.TWITTER, items);
        } catch (RemoteException e) {
            throw new DBStoreException();
        } catch (OperationApplicationException e) {
            throw new DBStoreException();
        }
    }
}
