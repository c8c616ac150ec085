/*
 * Passes hashtag selection through an Android broadcast: sendHashtagSelected broadcasts the tag,
 * and each instance registered with onRegister forwards it to its listener. onRegister and
 * onUnregister must be called in pairs on the same Context, because unregistering a receiver that
 * is not registered throws IllegalArgumentException.
 */
package com.tellerix.feedcommon.hashtag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HashtagsOpenHelper {

	public interface OnHashtagChangedListener {
		void onHashtagSelected(String tag);
	}

	/**
	 * The action is built from the class's fully qualified name, so sender and receiver always
	 * agree on it.
	 */
	private static final String ACTION_HASHTAG_CHANGED = HashtagsOpenHelper.class
			.getName()
			+ ".HASHTAG_CHANGED";

	private static final String EXTRA_HASHTAG = "hashtag";

	private final IntentFilter mIntentFilter = new IntentFilter() {
		{
			addAction(ACTION_HASHTAG_CHANGED);
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener is null once onUnregister has run, so a broadcast delivered at that
			// point is ignored.
			if (mListener != null) {
				String tag = intent.getStringExtra(EXTRA_HASHTAG);
				mListener.onHashtagSelected(tag);
			}
		}
	};

	private OnHashtagChangedListener mListener;

	public void onRegister(Context ctx, OnHashtagChangedListener listener) {
		mListener = listener;
		ctx.registerReceiver(mReceiver, mIntentFilter);
	}

	public void onUnregister(Context ctx) {
		ctx.unregisterReceiver(mReceiver);
		mListener = null;
	}

	public static void sendHashtagSelected(Context ctx, String tag) {
		Intent intent = new Intent(ACTION_HASHTAG_CHANGED);
		intent.putExtra(EXTRA_HASHTAG, tag);
		ctx.sendBroadcast(intent);
	}

}
