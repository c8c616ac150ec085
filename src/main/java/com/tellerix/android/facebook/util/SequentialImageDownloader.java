/*
 * Downloads images one at a time on a background thread and keeps the results in a bounded cache
 * of weak references. Callers add ids with enque or replace the whole queue with restart. A single
 * ImageDownloader worker drains imageDownloadQueue, calls the subclass's performDownload with the
 * id's attachment, caches the bitmap, then reports it through onDownloadCompleted. The imageCache
 * monitor guards both imageCache and attachments, and the imageDownloadQueue monitor guards
 * creating and clearing the worker. After stop, enque ignores new ids until restart is called.
 */
package com.tellerix.android.facebook.util;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SequentialImageDownloader<Id, Attachment> {
	private static final int IMAGE_CACHE_CAPACITY = 200;
	/**
	 * Access order makes iteration start at the least recently used id, so eviction in the worker
	 * drops the stalest entries first.
	 */
	private LinkedHashMap<Id, WeakReference<Bitmap>> imageCache = new LinkedHashMap<Id, WeakReference<Bitmap>>(IMAGE_CACHE_CAPACITY,
			0.75f, true/*accessOrder*/);
	private LinkedHashMap<Id, Attachment> attachments = new LinkedHashMap<Id, Attachment>();
	private ConcurrentLinkedQueue<Id> imageDownloadQueue = new ConcurrentLinkedQueue<Id>();
	/**
	 * Non-null while a worker thread is draining the queue; the queue's lock keeps more than one
	 * from being started at a time.
	 */
	private ImageDownloader imageDownloader = null;

	private boolean mIsStopped = false;

	public void stop() {
		mIsStopped = true;
		imageDownloadQueue.clear();
		attachments.clear();
	}

	public void restart(Map<Id, Attachment> newQueue) {
		mIsStopped = false;
		imageDownloadQueue.clear();
		attachments.clear();
		if ((newQueue == null) || (newQueue.size() == 0)) {
			return;
		}
		attachments.putAll(newQueue);
		imageDownloadQueue.addAll(newQueue.keySet());
		if (imageDownloader == null) {
			imageDownloader = new ImageDownloader();
			new Thread(imageDownloader).start();
		}
	}

	public void cancel() {
		cancel(true);
	}

	public void cancel(boolean clearCache) {
		imageDownloadQueue.clear();
		attachments.clear();
		if (clearCache) {
			synchronized (imageCache) {
				imageCache.clear();
			}
		}
	}

	public void enque(Id id, Attachment attachment) {
		if (mIsStopped) {
			return;
		}
		synchronized (imageCache) {
			if (imageCache.containsKey(id)) {
				return;
			}
		}
		if (attachment != null) {
			synchronized (imageCache) {
				attachments.put(id, attachment);
			}
		}
		// The id is offered before the worker check, so a worker that is just finishing either
		// polls it or finds the queue non-empty and starts a successor.
		imageDownloadQueue.offer(id);
		synchronized (imageDownloadQueue) {
			if (imageDownloader == null) {
				imageDownloader = new ImageDownloader();
				new Thread(imageDownloader).start();
			}
		}
	}

	public Bitmap getFromCache(Id id) {
		synchronized (imageCache)
		{
			if (imageCache.containsKey(id)) {
				// The garbage collector may clear a weak reference; a cleared entry is removed so
				// a later enque downloads the image again.
				if (imageCache.get(id).get() != null) {
					return imageCache.get(id).get();
				} else {
					imageCache.remove(id);
				}
			}
		}
		return null;
	}

	protected abstract Bitmap performDownload(final Id id, final Attachment attachment);

	protected abstract void onDownloadCompleted(final Id id, final Attachment attachment, final Bitmap image);

	private class ImageDownloader implements Runnable {
		@Override
		public void run() {
			Id id;

			while ((id = imageDownloadQueue.poll()) != null) {
				synchronized (imageCache) {
					if (imageCache.containsKey(id)) {
						if (imageCache.get(id).get() != null) {
							continue;
						}
					}
				}
				Attachment attachment;
				synchronized (imageCache) {
					attachment = attachments.get(id);
				}
				// The attachment is null when enque was given none for this id.
				Bitmap image = performDownload(id, attachment);
				synchronized (imageCache) {
					// At 200 entries, removing the eldest while the size exceeds 150 drops 50
					// entries, leaving 151 after the put below.
					if (imageCache.size() >= IMAGE_CACHE_CAPACITY) {
						// Delete 25% of old entries
						Iterator<Id> iterator = imageCache.keySet().iterator();
						while (iterator.hasNext() && (imageCache.size() > IMAGE_CACHE_CAPACITY * 0.75f)) {
							iterator.next();
							iterator.remove();
						}
					}
					imageCache.put(id, new WeakReference<Bitmap>(image));
					attachments.remove(id);
				}
				onDownloadCompleted(id, attachment, image);
			}
			// Ids offered after poll returned null but before this lock would otherwise sit
			// unprocessed, so a new worker is started for them.
			synchronized (imageDownloadQueue) {
				imageDownloader = null;
				if (!imageDownloadQueue.isEmpty()) {
					imageDownloader = new ImageDownloader();
					new Thread(imageDownloader).start();
				}
			}
		}
	}
}
