/*
 * Hands out a fixed sequence of waiting periods, one per retry; consumeRetry returns the current
 * period and then advances, and -1 signals that none are left.
 */
package com.tellerix.android.facebook.util;

public class SimpleImageRetryPolicy implements ImageDownloadManager.ImageRetryPolicy {
	private int mRetries;
	/**
	 * The default allows three retries: 1000, then 5000, then 10000.
	 */
	private Long[] mRetryTimes = { 1000L, 5000L, 10000L };

	public SimpleImageRetryPolicy() {
	}

	public SimpleImageRetryPolicy(Long[] retryTimes) {
		mRetryTimes = retryTimes;
	}

	@Override
	public int getRetriesLeft() {
		return mRetryTimes == null ? 0 : mRetryTimes.length - mRetries;
	}

	@Override
	public long getNextWaitingPeriod() {
		return (mRetryTimes == null || mRetries >= mRetryTimes.length) ? -1L : mRetryTimes[mRetries];
	}

	@Override
	public long consumeRetry() {
		long result = getNextWaitingPeriod();
		mRetries++;
		return result;
	}

}
