/*
 * Feeds a list view from an InfiniteListModel through three same-sized Buffer windows, prev, curr
 * and next, that slide over the data. getView and getItemViewType go through getItemForView, which
 * reads from whichever window covers a position. Once scrolling reaches the middle of next, or the
 * first half of prev, it rotates the three references and prefetches the freed buffer on the far
 * side. Buffers report back through an AdapterController that narrows getCount and refreshes the
 * view. onResume must run before items are requested, since it creates the prefetch threads and
 * the first buffers; onPause stops them.
 */
package com.tellerix.android.commons.view.list;

import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellerix.android.commons.view.list.Buffer.FetchFlag;
import com.tellerix.android.commons.view.list.InfiniteListView.ShowingOption;

import java.util.EnumSet;

class InfiniteListAdapter extends BaseAdapter {

	private static final boolean DEBUG = false;
	private static final String TAG = "InfiniteList";
	/**
	 * Until a fetch comes back short, the count is treated as unbounded.
	 */
	private static final int INFINITE_SIZE = Integer.MAX_VALUE;
	private boolean mAsync;
	private HandlerThread mPrefetchThread1;
	private HandlerThread mPrefetchThread2;
	private HandlerThread mPrefetchThread3;
	private InfiniteListModel mListModel;
	private ShowingOption mShowingOption;
	private InfiniteListView mListView;
	private int mMaxMeasuredPosition;
	private Buffer prev;
	private Buffer curr;
	private Buffer next;
	/**
	 * Null items, meaning not loaded yet or outside every window, get this extra type, one past
	 * the model's own types. That is why getViewTypeCount adds one.
	 */
	private int mNullViewType;
	private int mSize;
	/**
	 * mRealSize is the data's end once a short fetch fixes it. Size limits reported above it are
	 * ignored.
	 */
	private int mRealSize;
	private int mBufferSize;

	public InfiniteListAdapter(InfiniteListModel listModel,
			InfiniteListView listView, int bufferSize, boolean async,
			ShowingOption showingOption) {
		mAsync = async;
		mListModel = listModel;
		mListView = listView;
		mNullViewType = mListModel.getViewTypeCount();
		mSize = INFINITE_SIZE;
		mRealSize = INFINITE_SIZE;
		mBufferSize = bufferSize;
		mShowingOption = showingOption;
	}

	public ShowingOption getShowingOption() {
		return mShowingOption;
	}

	@Override
	public int getViewTypeCount() {
		return mListModel.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// getItemForView may rotate buffers, so asking for a view type can also start prefetches.
		Object item = getItemForView(position, true);
		return item == null ? mNullViewType : mListModel.getViewType(item);
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Object getItem(int position) {
		if (curr.containsIndex(position)) {
			return curr.get(position);
		}
		if (prev.containsIndex(position)) {
			return prev.get(position);
		}
		if (next.containsIndex(position)) {
			return next.get(position);
		}
		Log.w(TAG,
				"getItem called with position which does not fit to cached buffer");
		Log.w(TAG, "This cause to call slow prefetch operation for this call");
		Log.w(TAG,
				"this may happen when you did not fit BUFFER_SIZE, so increase it please");
		Log.w(TAG,
				"Note that InfinteListAdapter does not support fully random access to the data. Only currently visible items may be accessed quickly");
		Log.w(TAG,
				"Use it to get data in onClick, onSeected, etc. But not randomly.");
		Log.w(TAG, "requested position is " + position
				+ ". Buffer can provide starting from " + curr.getStart()
				+ " ending with " + curr.getEnd());

		// Outside all three windows, the item is fetched synchronously on the calling thread into
		// a one-slot array, leaving the buffers untouched.
		Object[] oneItemBuff = new Object[1];
		mListModel.fetch(position, oneItemBuff);
		return oneItemBuff[0];
	}

	Object getItemForView(int position, boolean isValid) {
		Object result = null;
		if (curr == null) {
			return null;
		}
		// During a measure pass no data is read. Only the furthest requested position is kept, so
		// the buffers can later be sized to cover it.
		if (mListView != null && mListView.isMeasuring()) {
			mMaxMeasuredPosition = Math.max(position, mMaxMeasuredPosition);
			return null;
		}
		// If measuring asked for more rows than a buffer holds, all three buffers are rebuilt. For
		// example, a max of 14 gives buffers of 15 starting at the requested position. The new
		// size exceeds the max, so this does not repeat unless the max grows.
		if (mMaxMeasuredPosition > curr.getSize()) {
			initializeBuffers(mMaxMeasuredPosition + 1, position);
		}
		if (position < curr.getStart()) {
			if (prev.containsIndex(position)) {
				result = prev.get(position);
			}
			// Rotates backward once the position falls in the first half of prev or before it.
			// With size 10 and prev at 0..9, that range is -5..4.
			if (Buffer.containsIndex(position, prev.getStart()
					- prev.getSize() / 2, prev.getSize())) {
				// shuffle pointers - very cheap operation
				Buffer t = next;
				next = curr;
				curr = prev;
				prev = t;
				// set offset of new 'prev' buffer
				if (curr.getStart() > 0) {
					prev.prefetch(curr.getStart() - curr.getSize(),
							FetchFlag.NONE);
				} else {
					prev.reset();
				}
				// In hide-unloaded mode, the count is cut to where next, the old curr, had been
				// filled.
				if (mShowingOption == ShowingOption.HIDE_UNLOADED) {
					mSize = next.getFilledEnd();
					mListView.refresh();
				}
			}
		} else if (position > curr.getEnd()) {
			if (next.containsIndex(position)) {
				result = next.get(position);
			}
			// Rotates forward once the position reaches the middle of next. With size 10 and next
			// at 20..29, the range is 25..34, so at 25 the old prev is reused and prefetched from
			// 30.
			if (Buffer.containsIndex(position, next.getStart()
					+ next.getSize() / 2, next.getSize())) {
				// shuffle pointers - very cheap operation
				Buffer t = prev;
				prev = curr;
				curr = next;
				next = t;
				// set offset of new 'next' buffer
				EnumSet<FetchFlag> set = mShowingOption == ShowingOption.HIDE_UNLOADED ? FetchFlag.MOCK_FIRST_UPDATE_SIZE
						: FetchFlag.NONE;
				next.prefetch(curr.getEnd() + 1, set);
			}
		} else {
			if (curr.containsIndex(position)) {
				result = curr.get(position);
			}
		}
		return result;
	}

	private void initializeBuffers(int viewsCount, int position) {
		AdapterController bufferAdapter = new AdapterController() {

			@Override
			public void setSizeLimit(int newSize, boolean realSizeUpdate) {
				// Sizes beyond the known real end are ignored. A real-size update from a short
				// fetch also lowers that end, and every accepted size refreshes the view.
				if (newSize > mRealSize) {
					return;
				}
				if (realSizeUpdate) {
					mRealSize = newSize;
				}
				mSize = newSize;
				mListView.refresh();
			}

			@Override
			public void handleDataFetchCompleted() {
				mListView.refresh();
			}
		};
		if (mAsync) {
			prev = Buffer.newAsyncInstance(viewsCount, mListModel, bufferAdapter);
			curr = Buffer.newAsyncInstance(viewsCount, mListModel, bufferAdapter);
			next = Buffer.newAsyncInstance(viewsCount, mListModel, bufferAdapter);
		} else {
			prev = Buffer.newSyncInstance(viewsCount, mListModel, bufferAdapter);
			curr = Buffer.newSyncInstance(viewsCount, mListModel, bufferAdapter);
			next = Buffer.newSyncInstance(viewsCount, mListModel, bufferAdapter);	
		}
		// Needs the threads from onResume. prev is not prefetched, so its offset stays -1 and it
		// answers null until a rotation sets it.
		prev.onResume(mPrefetchThread1);
		curr.onResume(mPrefetchThread2);
		next.onResume(mPrefetchThread3);
		// Hide-unloaded mode starts with one placeholder row past position and grows the count as
		// fetches return full.
		if (mShowingOption == ShowingOption.HIDE_UNLOADED) {
			curr.prefetch(position, FetchFlag.MOCK_FIRST_UPDATE_SIZE);
			next.prefetch(position + viewsCount, FetchFlag.UPDATE_SIZE);
		} else {
			curr.prefetch(position, FetchFlag.NONE);
			next.prefetch(position + viewsCount, FetchFlag.NONE);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItemForView(position, false);
		return (item == null ? getNullView(convertView, parent) : getView(item,
				convertView, parent));
	}

	private View getNullView(View convertView, ViewGroup parent) {
		return (convertView == null ? mListModel.createEmptyView(parent)
				: convertView);
	}

	private View getView(Object item, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mListModel.createView(item, parent);
		}
		mListModel.fillView(convertView, item);
		return convertView;
	}

	public void onPause() {
		// In hide-unloaded mode all three references point to one thread, so it is quit once.
		mPrefetchThread1.getLooper().quit();
		if (mShowingOption == ShowingOption.SHOW_UNLOADED) {
			mPrefetchThread2.getLooper().quit();
			mPrefetchThread3.getLooper().quit();
		}
		if (curr != null) {
			prev.onPause();
			curr.onPause();
			next.onPause();
		}
		mPrefetchThread1 = null;
		mPrefetchThread2 = null;
		mPrefetchThread3 = null;
	}

	public void onResume() {
		mPrefetchThread1 = new HandlerThread("PrefetchThread1");
		mPrefetchThread1.start();
		if (mShowingOption == ShowingOption.SHOW_UNLOADED) {
			mPrefetchThread2 = new HandlerThread("PrefetchThread2");
			mPrefetchThread2.start();
			mPrefetchThread3 = new HandlerThread("PrefetchThread3");
			mPrefetchThread3.start();
		} else {
			// Sharing one looper runs the three buffers' fetches one after another, in request
			// order.
			mPrefetchThread2 = mPrefetchThread3 = mPrefetchThread1;
		}
		if (curr == null) {
			initializeBuffers(mBufferSize, 0);
		} else {
			prev.onResume(mPrefetchThread1);
			curr.onResume(mPrefetchThread2);
			next.onResume(mPrefetchThread3);
			EnumSet<FetchFlag> set;
			if (mShowingOption == ShowingOption.HIDE_UNLOADED) {
				set = FetchFlag.FORCE_FETCH_UPDATE_SIZE;
			} else {
				set = FetchFlag.FORCE_FETCH;
			}
			int size = -1;
			// A buffer whose first slot is still empty had its fetch cut off by the pause, so it
			// is fetched again with force, which keeps its other items. The earliest such start
			// plus one becomes the hide-mode count: curr at 10 left empty after a loaded prev
			// gives 11.
			if (prev.getStart() >= 0 && prev.get(prev.getStart()) == null) {
				prev.prefetch(prev.getStart(), set);
				size = prev.getStart() + 1;
			}
			if (curr.getStart() >= 0 && curr.get(curr.getStart()) == null) {
				curr.prefetch(curr.getStart(), set);
				if (size < 0) {
					size = curr.getStart() + 1;
				}
			}
			if (next.getStart() >= 0 && next.get(next.getStart()) == null) {
				next.prefetch(next.getStart(), set);
				if (size < 0) {
					size = next.getStart() + 1;
				}
			}
			if (mShowingOption == ShowingOption.HIDE_UNLOADED && size > 0) {
				mSize = size;
				mListView.refresh();
			}
		}

	}

	public void handleNewDataPrepended(int aCount, boolean aMoveToTop) {
		// A fixed real end moves down by the prepended count; an unbounded one stays unbounded.
		if (mRealSize != INFINITE_SIZE) {
			mRealSize += aCount;
		}
		// An empty list reloads from 0. Otherwise the windows either reset to the top, or shift so
		// the rows on screen keep their items.
		if (mSize == 0) {
			prependFirstTime(aCount);
		} else {
			if (aMoveToTop) {
				prependAndMoveToTop(aCount);
			} else {
				prependBeforeCurrent(aCount);
			}
		}
		// Show mode grows a finite count here. Hide mode does it in prependBeforeCurrent or
		// through fetch results.
		if (mShowingOption == ShowingOption.SHOW_UNLOADED
				&& mSize != INFINITE_SIZE) {
			mSize += aCount;
		}
	}

	private void prependFirstTime(int aCount) {
		// prev has no data above index 0. Forced fetches from 0 and from one buffer size replace
		// whatever curr and next held.
		prev.setOffset(-1);
		if (mShowingOption == ShowingOption.HIDE_UNLOADED) {
			curr.prefetch(0, FetchFlag.FORCE_FETCH_MOCK_FIRST_UPDATE_SIZE);
			next.prefetch(curr.getSize(), FetchFlag.FORCE_FETCH_UPDATE_SIZE);
		} else {
			curr.prefetch(0, FetchFlag.FORCE_FETCH);
			next.prefetch(curr.getSize(), FetchFlag.FORCE_FETCH);
		}
	}

	private void prependAndMoveToTop(int aCount) {
		// Resetting the offsets to -1 keeps the unforced prefetches below from being skipped as
		// repeats.
		prev.reset();
		curr.reset();
		next.reset();
		if (mShowingOption == ShowingOption.HIDE_UNLOADED) {
			curr.prefetch(0, FetchFlag.MOCK_FIRST_UPDATE_SIZE);
			next.prefetch(curr.getSize(), FetchFlag.UPDATE_SIZE);
		} else {
			curr.prefetch(0, FetchFlag.NONE);
			next.prefetch(curr.getSize(), FetchFlag.NONE);
		}
	}

	private void prependBeforeCurrent(int aCount) {
		// After the shift, forced refetches reload each window at its new start while the moved
		// items stay shown.
		moveBuffers(aCount);
		if (prev.getStart() >= 0) {
			prev.prefetch(prev.getStart(), FetchFlag.FORCE_FETCH);
		}
		if (curr.getStart() >= 0) {
			curr.prefetch(curr.getStart(), FetchFlag.FORCE_FETCH);
		}
		if (next.getStart() >= 0) {
			next.prefetch(next.getStart(), FetchFlag.FORCE_FETCH);
		}
		if (mShowingOption == ShowingOption.HIDE_UNLOADED
				&& mSize != INFINITE_SIZE) {
			mSize += aCount;
		}
	}

	void moveBuffers(int aCount) {
		// Shifts all windows by whole buffers so curr lands where its old items now live, then
		// slides the contents by the remainder. For example, size 10 with curr at 20 and 13
		// prepended: ceil(1.3)=2 gives a start of 40 and a remainder of 3, and old indices 10..39
		// now sit at 23..52.
		int relativeStart = (int) Math.ceil((double) aCount / curr.getSize())
				* curr.getSize()
				+ curr.getStart();
		int offsetInBuffer = aCount % curr.getSize();

		prev.setOffset(relativeStart - curr.getSize());
		curr.setOffset(relativeStart);
		next.setOffset(curr.getSize() + relativeStart);

		if (offsetInBuffer != 0) {
			Object[] buff = new Object[curr.getSize() * 3];
			prev.copyTo(buff, 0);
			curr.copyTo(buff, curr.getSize());
			next.copyTo(buff, curr.getSize() * 2);

			// buff holds the old windows back to back. Each window copies from the slot whose old
			// index plus aCount equals its new start: prev from 7 (old 17, now 30). next gets only
			// the remainder of items, and the rest stays null.
			prev.copyFrom(buff, curr.getSize() - offsetInBuffer);
			curr.copyFrom(buff, curr.getSize() * 2 - offsetInBuffer);
			next.copyFrom(buff, curr.getSize() * 3 - offsetInBuffer);
		}
	}

	public int getFirstLoadedIndex() {
		if (curr == null) {
			return -1;
		}
		// Start of the first of prev, curr and next whose first slot holds an item; -1 if none.
		// The offset check skips unset windows.
		if (prev.getStart() >= 0 && prev.get(prev.getStart()) != null) {
			return prev.getStart();
		} else if (curr.getStart() >= 0 && curr.get(curr.getStart()) != null) {
			return curr.getStart();
		} else if (next.getStart() >= 0 && next.get(next.getStart()) != null) {
			return next.getStart();
		}
		return -1;
	}

	public int getLastLoadedIndex() {
		if (curr == null) {
			return -1;
		}
		// Checks from next backwards and needs the last slot filled, so a partly filled buffer
		// does not count.
		if (next.getStart() >= 0 && next.get(next.getEnd()) != null) {
			return next.getEnd();
		} else if (curr.getStart() >= 0 && curr.get(curr.getEnd()) != null) {
			return curr.getEnd();
		} else if (prev.getStart() >= 0 && prev.get(prev.getEnd()) != null) {
			return prev.getEnd();
		}
		return -1;
	}

}
