package com.tellerix.launcher.feed.hashtagfeed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.hashtagfeed.llogic.AdapterItemTypes;

import java.util.Collections;
import java.util.List;

/**
 * Rows of the hashtag feed as HashTagFeedLoader laid them out. Each item creates and binds its own
 * view; the view type is the item's AdapterItemTypes ordinal.
 */
public class HashTagAdapter extends BaseAdapter {

    private final BetterImagePool mImagePool;
    private List<HashTagAdapterItem> mData = Collections.emptyList();
    private String[] mTags = new String[0];

    public HashTagAdapter(BetterImagePool imagePool) {
        mImagePool = imagePool;
    }

    /**
     * Replaces the rows and the tags the rows highlight.
     */
    public void setData(List<HashTagAdapterItem> data, String[] tags) {
        mData = data;
        mTags = tags;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HashTagAdapterItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return AdapterItemTypes.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashTagAdapterItem item = getItem(position);
        // A recycled view always has this item's type, so it only needs new data.
        View view = convertView != null ? convertView : item.createView(parent);
        item.bindData(view, mImagePool, mTags);
        // The next row's images are fetched ahead so they are ready when it scrolls in.
        if (position + 1 < mData.size()) {
            getItem(position + 1).prefetchImages(mImagePool);
        }
        return view;
    }
}
