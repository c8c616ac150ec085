package com.tellerix.launcher.feed.mediafeed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellerix.launcher.feed.commons.BetterImagePool;

import java.util.Collections;
import java.util.List;

/**
 * Rows of the media feed: time section splitters and photo templates, as MediaFeedLoader laid
 * them out. Each item creates and fills its own view.
 */
public class MediaFeedAdapter extends BaseAdapter {

	private final BetterImagePool mImagePool;
	private List<AdapterItem> mData = Collections.emptyList();

	public MediaFeedAdapter(BetterImagePool imagePool) {
		mImagePool = imagePool;
	}

	public void setData(List<AdapterItem> data) {
		mData = data;
		notifyDataSetChanged();
	}

	public List<AdapterItem> getData() {
		return mData;
	}

	/**
	 * Drops the rows, so the next load is applied directly (MediaFeedFragment checks for none).
	 */
	public void reset() {
		setData(Collections.<AdapterItem> emptyList());
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public AdapterItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public int getViewTypeCount() {
		return AdapterItem.TYPE_NUMBER;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterItem item = getItem(position);
		// A recycled view always has this item's type, so it only needs filling.
		View view = convertView != null ? convertView : item.createView(parent);
		item.fillView(view, mImagePool);
		// The next row's images are fetched ahead so they are ready when it scrolls in.
		if (position + 1 < mData.size()) {
			getItem(position + 1).prefetchImages(mImagePool);
		}
		return view;
	}
}
