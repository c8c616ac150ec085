/*
 * Wraps a FeedAdapter and forwards every ListAdapter call to it, adding image prefetching and
 * throttled list refreshes. getView remembers the last view returned for each view type. Unless
 * the list is flinging, it then asks the delegate to prefetch images for the three items on each
 * side, using those remembered views. Each finished download schedules a delayed refresh on a
 * Handler, which keeps postponing while the list flings and then notifies the observers registered
 * here. The owner must push scroll changes in through setScrollState, and views moved to the scrap
 * heap go back to the delegate together with the images pool.
 */
package com.tellerix.feedcommon;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.images.ImagesPoolFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class FeedAdapterWrapper implements ListAdapter, AbsListView.RecyclerListener, AsyncImageDownloader.ImageDownloadListener{
	
	private FeedAdapter mDelegate;
	/**
	 * Copies of the observers registered through this wrapper, kept so notifyDataSetChanged can
	 * call them directly instead of going through the delegate.
	 */
	private List<DataSetObserver> mObservers = new LinkedList<DataSetObserver>();
	private ImagesPoolFragment mImagesPool;
	private int mScrollState;
	/**
	 * Indexed by getItemViewType and sized once from getViewTypeCount, so every type the delegate
	 * reports must stay below that count.
	 */
	private View[] mViewsByType;
	
	// Postpones the list refresh while the list is flinging
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// While flinging, any queued refresh is dropped and re-queued 50 ms later, so the
			// refresh only runs once the fling has ended.
			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				removeMessages(MSG_UPDATE_LIST);
				sendEmptyMessageDelayed(MSG_UPDATE_LIST, 50);
			} else {
				notifyDataSetChanged();
			}
		}
	}; 
	private static final int MSG_UPDATE_LIST = 1;

	public FeedAdapterWrapper(FeedAdapter delegate, ImagesPoolFragment imagesPool) {
		mDelegate = delegate;
		mImagesPool = imagesPool;
		// getViewTypeCount asks the delegate, so mDelegate must be assigned before this line.
		mViewsByType = new View[getViewTypeCount()];
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDelegate.registerDataSetObserver(observer);
		mObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDelegate.unregisterDataSetObserver(observer);
		mObservers.remove(observer);
	}

	@Override
	public int getCount() {
		return mDelegate.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mDelegate.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mDelegate.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mDelegate.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int count = getCount();
		
		// Prefetching is skipped during a fling so fast scrolling does not start downloads for
		// items that fly past.
		if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			prefetchImages(position, count);
		}
		
		int viewType = getItemViewType(position);
		View view = mDelegate.getView(position, convertView, parent);
		// Records this view as the sample for its type, so later prefetch calls can use it.
		mViewsByType[viewType] = view;
		return view;
	}

	private void prefetchImages(int position, int count) {
		// The window is the position plus or minus 3, clipped to the list bounds; position 10 with
		// 12 items covers items 7 to 11.
		for (int i = position - 3 ; i <= position +3 ; i++) {
			if (i >=0 && i < count) {
				int type = getItemViewType(i);
				View view = mViewsByType[type];
				// A type that getView has not returned yet has no sample view, so its items are
				// not prefetched.
				if (view != null){
					mDelegate.prefetchImages(getItem(i), view);
				}
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		return mDelegate.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mDelegate.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mDelegate.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mDelegate.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mDelegate.isEnabled(position);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		mDelegate.recycleViews(view, mImagesPool);
	}

	@Override
	public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
		// Failed downloads and null drawables never trigger a refresh.
		if (isSuccessfull && drawable.get() != null) {
			// At most one refresh is pending at a time, so many downloads finishing within 100 ms
			// lead to a single notify.
			if (!mHandler.hasMessages(MSG_UPDATE_LIST)) {
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 100);
			}
		}
	}


	protected void notifyDataSetChanged() {
		// Calls onChanged on the stored observers directly, without asking the delegate to notify.
		for (DataSetObserver o : mObservers){
			o.onChanged();
		}
	}
	
	public void setScrollState(int scrollState) {
		mScrollState = scrollState;
	}

}
