/*
 * Holds a fixed-size window of list items that starts at an absolute index, and fills it by asking
 * the list model to fetch from that index. prefetch moves the window and sends a message to a
 * FetchHandler running on a HandlerThread's looper. The handler fetches into a private array and
 * then applies the result on the thread that called onResume, or inline when not async. The
 * offset, fill end and handler are shared between those threads. Until onResume supplies a
 * handler, prefetch only moves the offset.
 */
package com.tellerix.android.commons.view.list;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.EnumSet;

class Buffer {

	/**
	 * Flags for prefetch. Force refetches at the same position without clearing the items.
	 * Mock-first shows one placeholder row at once. Update-size lets a full fetch extend the count
	 * by one row.
	 */
	public enum FetchFlag {
		FLAG_NONE, FLAG_FORCE_FETCH, FLAG_MOCK_FIRST, FLAG_UPDATE_SIZE;
		public static EnumSet<FetchFlag> NONE = EnumSet.of(FLAG_NONE);
		public static EnumSet<FetchFlag> UPDATE_SIZE = EnumSet
				.of(FLAG_UPDATE_SIZE);
		public static EnumSet<FetchFlag> MOCK_FIRST_UPDATE_SIZE = EnumSet.of(
				FLAG_MOCK_FIRST, FLAG_UPDATE_SIZE);
		public static EnumSet<FetchFlag> FORCE_FETCH_UPDATE_SIZE = EnumSet.of(
				FLAG_FORCE_FETCH, FLAG_UPDATE_SIZE);
		public static EnumSet<FetchFlag> FORCE_FETCH = EnumSet
				.of(FLAG_FORCE_FETCH);
		public static EnumSet<FetchFlag> FORCE_FETCH_MOCK_FIRST_UPDATE_SIZE = EnumSet
				.of(FLAG_FORCE_FETCH, FLAG_MOCK_FIRST, FLAG_UPDATE_SIZE);
	}

	private class FetchHandler extends Handler {

		private final Handler mFetchCompleteHandler = new Handler();
		private final Object[] myBuff = new Object[mBuff.length];

		public FetchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Starting from a copy of the live buffer means slots the model leaves untouched keep
			// their current items. The model writes into this private array, not the shared one.
			System.arraycopy(mBuff, 0, myBuff, 0, mBuff.length);
			final int position = msg.arg1;
			final boolean sizeUpdate = msg.arg2 == 1;
			// fetch returns how many leading slots it filled, from 0 to the buffer length.
			int size = mListModel.fetch(position, myBuff);
			final int sizeStatic = size;
			// The completion step gets a clone because myBuff is reused by the next message.
			final Object[] fetched = myBuff.clone();
			Runnable updateBufferRunnable = new Runnable() {
				@Override
				public void run() {
					// The result is applied only while the buffer still starts at the fetched
					// position and is not paused. A later prefetch to another index, or onPause,
					// discards it.
					if (position == mAbsoluteOffset && mPrefetchHandler != null) {
						System.arraycopy(fetched, 0, mBuff, 0, sizeStatic);
						mFilledEnd = position + sizeStatic;
					}
					// A short fetch means the data ends here, so it fixes the real size: position
					// 20, buffer 10 and 7 fetched gives 27. A full fetch with sizeUpdate instead
					// sets 31, one row past the loaded items.
					if (sizeStatic < myBuff.length) {
						mAdapter.setSizeLimit(position + sizeStatic, true);
					} else if (sizeUpdate) {
						mAdapter.setSizeLimit(position + sizeStatic + 1, false);
					}
					mAdapter.handleDataFetchCompleted();
				}

			};
			// Async results are posted to the thread that called onResume; sync ones are applied
			// right away.
			if (mAsync) {
				mFetchCompleteHandler.post(updateBufferRunnable);
			} else {
				updateBufferRunnable.run();
			}
		}

	}

	private static final String TAG = "InfiniteList";
	private static final boolean DEBUG = false;
	Object[] mBuff;
	private int mAbsoluteOffset = -1; // Abs. index of buffer's beginning
	/**
	 * Absolute index just past the last item applied from a fetch; prefetch resets it to the
	 * window start.
	 */
	private int mFilledEnd;
	private Handler mPrefetchHandler;
	private InfiniteListModel mListModel;
	private AdapterController mAdapter;
	private boolean mAsync;

	private Buffer(int size, InfiniteListModel listModel,
			AdapterController adapter, boolean async) {
		mAsync = async;
		mBuff = new Object[size];
		mListModel = listModel;
		mAdapter = adapter;
	}

	public void prefetch(int pos, EnumSet<FetchFlag> flag) {
		boolean force = flag.contains(FetchFlag.FLAG_FORCE_FETCH);
		boolean mockFirst = flag.contains(FetchFlag.FLAG_MOCK_FIRST);
		boolean updateSize = flag.contains(FetchFlag.FLAG_UPDATE_SIZE);
		// Asking for the current position again does nothing unless forced. A forced fetch keeps
		// the old items visible until new ones arrive.
		if (mAbsoluteOffset == pos && !force) {
			return;
		}
		mAbsoluteOffset = pos;
		mFilledEnd = pos;
		if (!force) {
			Arrays.fill(mBuff, null);
		}
		if (mPrefetchHandler != null) {
			// Grows the list to one row past the new start so a placeholder shows while fetching.
			if (mockFirst) {
				mAdapter.setSizeLimit(getStart() + 1, false);
			}
			// Drops any queued request of this buffer so only the newest position is fetched.
			mPrefetchHandler.removeMessages(0);
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = pos;
			if (updateSize) {
				msg.arg2 = 1;
			} else {
				msg.arg2 = 0;
			}
			if (mAsync) {
				mPrefetchHandler.sendMessage(msg);
			} else {
				mPrefetchHandler.handleMessage(msg);
			}
		}
	}

	public Object get(int pos) {
		// Returns null before the first prefetch (offset -1) and for positions outside the window.
		if (mAbsoluteOffset < 0 || pos < mAbsoluteOffset) {
			return null;
		}

		int ipos = pos - mAbsoluteOffset;
		if (ipos >= mBuff.length) {
			return null;
		}
		return mBuff[ipos];
	}

	public int getStart() {
		return mAbsoluteOffset;
	}

	public int getEnd() {
		return mAbsoluteOffset + mBuff.length - 1;
	}

	public boolean containsIndex(int pos) {
		return containsIndex(pos, mAbsoluteOffset, mBuff.length);
	}

	static boolean containsIndex(int pos, int offset, int length) {
		int ipos = pos - offset;
		if (ipos < 0 || ipos >= length) {
			return false;
		}
		return true;
	}

	public void onPause() {
		mPrefetchHandler = null;
	}

	/**
	 * Keeps an existing handler. A new one binds its completion handler to the calling thread.
	 */
	public void onResume(HandlerThread aThread) {
		if (mPrefetchHandler == null) {
			mPrefetchHandler = new FetchHandler(aThread.getLooper());
		}
	}

	public int getSize() {
		return mBuff.length;
	}

	@Override
	public String toString() {
		return getStart() + ".." + getEnd() + ": " + Arrays.toString(mBuff);
	}

	public void copyTo(Object[] buff, int index) {
		System.arraycopy(mBuff, 0, buff, index, mBuff.length);
	}

	public void copyFrom(Object[] buff, int start) {
		// Clears first so slots past the end of buff stay null. For example, a buff of 30 with
		// start 27 and a window of 10 copies 3 items.
		Arrays.fill(mBuff, null);
		int minLength = Math.min(mBuff.length, buff.length - start);
		System.arraycopy(buff, start, mBuff, 0, minLength);
	}

	public void setOffset(int i) {
		mAbsoluteOffset = i;
	}

	public static Buffer newSyncInstance(int bufferSize,
			InfiniteListModel listModel, AdapterController adapter) {
		return new Buffer(bufferSize, listModel, adapter, false);
	}
	
	public static Buffer newAsyncInstance(int bufferSize,
			InfiniteListModel listModel, AdapterController adapter) {
		return new Buffer(bufferSize, listModel, adapter, true);
	}

	public void reset() {
		mAbsoluteOffset = -1;
		Arrays.fill(mBuff, null);
	}

	public int getFilledEnd() {
		return mFilledEnd;
	}

}
