package com.tellerix.android.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded cache that evicts the least recently used entries first, like
 * android.util.LruCache, with one more hook: {@link #canRemove(Object)} lets a subclass keep
 * entries that are still in use; eviction skips them and goes on with the next one.
 */
public class LruCache<K, V> {

	private final LinkedHashMap<K, V> mMap;
	private final int mMaxSize;
	private int mSize;

	public LruCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		mMaxSize = maxSize;
		// access order: iteration starts at the least recently used entry
		mMap = new LinkedHashMap<K, V>(0, 0.75f, true);
	}

	public final V get(K key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		synchronized (this) {
			return mMap.get(key);
		}
	}

	public final V put(K key, V value) {
		if (key == null || value == null) {
			throw new NullPointerException("key == null || value == null");
		}
		V previous;
		synchronized (this) {
			mSize += safeSizeOf(key, value);
			previous = mMap.put(key, value);
			if (previous != null) {
				mSize -= safeSizeOf(key, previous);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, previous, value);
		}
		trimToSize(mMaxSize);
		return previous;
	}

	public final V remove(K key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		V previous;
		synchronized (this) {
			previous = mMap.remove(key);
			if (previous != null) {
				mSize -= safeSizeOf(key, previous);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, previous, null);
		}
		return previous;
	}

	/**
	 * Evicts removable entries, least recently used first, until the total size is at most
	 * maxSize or only entries that may not be removed are left.
	 */
	private void trimToSize(int maxSize) {
		while (true) {
			K key;
			V value;
			synchronized (this) {
				if (mSize <= maxSize) {
					return;
				}
				Map.Entry<K, V> toEvict = null;
				for (Iterator<Map.Entry<K, V>> it = mMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry<K, V> entry = it.next();
					if (canRemove(entry.getKey())) {
						toEvict = entry;
						break;
					}
				}
				if (toEvict == null) {
					return;
				}
				key = toEvict.getKey();
				value = toEvict.getValue();
				mMap.remove(key);
				mSize -= safeSizeOf(key, value);
			}
			entryRemoved(true, key, value, null);
		}
	}

	/**
	 * Size of an entry in the units of maxSize; 1 per entry unless overridden.
	 */
	protected int sizeOf(K key, V value) {
		return 1;
	}

	/**
	 * Called after an entry was evicted (evicted true), removed or replaced.
	 */
	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
	}

	/**
	 * @return false to keep the entry of this key when the cache is over its size
	 */
	protected boolean canRemove(K key) {
		return true;
	}

	private int safeSizeOf(K key, V value) {
		int result = sizeOf(key, value);
		if (result < 0) {
			throw new IllegalStateException("Negative size: " + key + "=" + value);
		}
		return result;
	}
}
