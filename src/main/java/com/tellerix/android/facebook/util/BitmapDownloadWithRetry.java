package com.tellerix.android.facebook.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.tellerix.android.facebook.lib.FacebookLib;

public abstract class BitmapDownloadWithRetry implements FacebookLib.BitmapDownloadCallback{
	private final FacebookLib mLib;
	private final FacebookLib.BitmapDownloadCallback mCallback;
	private int mCurrentTry = 0;
	
	/** Handler with MainLooper to dealay the retry of an image download */
	private static Handler sRetryDownloadDelayHandler = null;

	/**
	 * Called again on the main thread for each retry and must restart the download.
	 */
	public abstract void tryToDownload();
	
	public BitmapDownloadWithRetry(FacebookLib lib, FacebookLib.BitmapDownloadCallback callback) {
		mLib = lib;
		mCallback = callback;
		if(mLib == null) throw new IllegalArgumentException("a FacebookLib lib must be provided"); 
		if(mCallback == null) throw new IllegalArgumentException("a non-null callback must be provided");
		
		/** 1st try */
		mCurrentTry = 1;
	}
	
	@Override
	public final void onFailure(int reason) {
		mCurrentTry++;
		// mCurrentTry counts every attempt including the first, so with a count of 3 the third
		// failure goes to the callback.
		if (mCurrentTry <= getRetryCount()) {
			Log.e("BitmapDownloadCallbackWithRetry", mCurrentTry + " of " + getRetryCount() + " retries of download will be performed after programed delay");
			getRetryHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					tryToDownload();
				}
			}, getDelayAfterFailedTry(mCurrentTry) * 1000L);
		} else {
			mCallback.onFailure(reason);
		}
	}

	@Override
	public final void onSuccess(Bitmap bitmap) {
		mCallback.onSuccess(bitmap);
	}

	/**
	 * @return max count of retries that will be performed
	 */
	public int getRetryCount(){
		return 3;
	}
	
	/**
	 * @return a base value of exponential delay function
	 */
	public int getRetryDelayBase(){
		return 6;
	}
	
	/**
	 * @param tryNumber index of current try (starting from 1)
	 * @return a value of exponential delay after tryNumber try fails. Time in seconds
	 */
	public int getDelayAfterFailedTry(int tryNumber){
		// Delay is base^(n-1) seconds; with base 6 that is 6s before the second try and 36s before
		// the third.
		return (int)Math.pow(getRetryDelayBase(), tryNumber-1);
	}
	
	private final Handler getRetryHandler(){
		if(sRetryDownloadDelayHandler == null){
			// Created lazily once and shared by all instances, so every retry runs on the main
			// looper.
			sRetryDownloadDelayHandler = new Handler(mLib.getContext().getMainLooper());
		}
		
		return sRetryDownloadDelayHandler;
	}
}
