/*
 * Adapts a cursor of feed media rows into FeedItemView list rows and refreshes the list when
 * images finish downloading. Each bound or prefetched row is read through MediaDAO.readCursor with
 * the same mMedia object, and the item view gets the shared image pool. Download callbacks post
 * MSG_UPDATE_LIST to mHandler, which keeps re-posting while mScrollState says the list is
 * flinging, so the scroll listener must feed setScrollState. setImagesPool and setAnalytics must
 * be called before rows are created, because newView and getView read those fields.
 */
package com.tellerix.android.instagram.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;

import com.googlecode.androidannotations.annotations.EBean;
import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.instagram.InstagramAnalytics;
import com.tellerix.android.instagram.InstagramDetailsActivity_;
import com.tellerix.android.instagram.provider.InstagramMedia;
import com.tellerix.android.instagram.provider.MediaDAO;
import com.tellerix.android.instagram.view.FeedItemView;
import com.tellerix.android.instagram.view.FeedItemView_;

import java.util.concurrent.atomic.AtomicReference;

@EBean
public class FeedAdapter extends CursorAdapter implements AsyncImageDownloader.ImageDownloadListener {

    private ImagesPoolFragment mImagesPool;
    /**
     * Every readCursor call in this adapter gets this one object as its second argument.
     */
    private InstagramMedia mMedia = new InstagramMedia();

    private final Context mContext;

    private InstagramAnalytics mAnalytics;

    /**
     * Holds the last AbsListView scroll state passed to setScrollState and is read by mHandler to
     * decide whether to delay a refresh.
     */
    private int mScrollState;

    private static final int MSG_UPDATE_LIST = 1;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the adapter, and notifyDataSetChanged runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // postpone list refresh while the list is flinging
            if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {

                // Dropping pending messages first keeps one delayed refresh queued at a time, so
                // the refresh is retried every 50 ms until the fling ends.
                removeMessages(MSG_UPDATE_LIST);
                sendEmptyMessageDelayed(MSG_UPDATE_LIST, 50);
            } else {
                notifyDataSetChanged();
            }
        }

    };

    public FeedAdapter(Context context) {
        // Starts with no cursor and autoRequery off; a cursor has to be supplied later through the
        // CursorAdapter API.
        super(context, null, false);
        mContext = context; 
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // super.getView creates or reuses the row through newView and bindView, so the row is
        // fully bound before the prefetch loop moves the cursor.
        FeedItemView result = (FeedItemView) super.getView(position, convertView, parent);

        //-- prefetch images of neighbouring feed items
        final int prefetchDelta = 3;
        // Covers up to seven rows, the current one included. At position 1 with getCount() of 3, i
        // runs from -2 to 4, and only 0, 1 and 2 pass the bounds check.
        for (int i = position - prefetchDelta; i <= position + prefetchDelta; i++) {
            if (i >= 0 && i < getCount()) {
                // CursorAdapter.getItem moves the adapter's cursor to row i and returns that
                // cursor, so the cursor does not stay on the row just bound.
                Cursor curItem = (Cursor) this.getItem(i);
                final InstagramMedia item =
                        MediaDAO.readCursor(curItem, mMedia);
                result.prefetchImages(item, mImagesPool);
            }
        }

        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        FeedItemView feedItemView = (FeedItemView) view;
        InstagramMedia media = MediaDAO.readCursor(cursor, mMedia);
        feedItemView.bind(media, mImagesPool, true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        FeedItemView itemView = FeedItemView_.build(context);
        // The analytics reference is copied at creation time, so views built before setAnalytics
        // keep the earlier value.
        itemView.setAnalytics(mAnalytics);
        itemView.setFeedItemClickListener(mItemClickListener);
        return itemView;
    }

    public void setImagesPool(ImagesPoolFragment imagesPool) {

        mImagesPool = imagesPool;
    }

    @Override
    public void downloadComplete(String url, AtomicReference<Drawable> mDrawableRef, boolean isSuccessfull) {

        // Failed downloads and empty drawables trigger no refresh.
        if (isSuccessfull && mDrawableRef.get() != null) {
            // Removing pending refreshes before posting folds a burst of completed downloads into
            // one notifyDataSetChanged.
            mHandler.removeMessages(MSG_UPDATE_LIST);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 0);
        }
    }

    public void setScrollState(int scrollState) {

        mScrollState = scrollState;
    }

    public void setAnalytics(InstagramAnalytics analytics) {

        mAnalytics = analytics;
    }

    /**
     * Opens the details screen for the clicked media id, then records the event only when
     * analytics has been set.
     */
    private final FeedItemView.FeedItemClickListener mItemClickListener = new FeedItemView.FeedItemClickListener() {

        @Override
        public void onFeedItemClicked(long mediaId) {

            InstagramDetailsActivity_.intent(mContext)
                    .mediaId(mediaId)
                    .start();
            if (mAnalytics != null) {
                mAnalytics.trackOpenDetails();
            }
        }
    };


}
