package com.tellerix.android.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A multimap from a key to the set of values held under it, where a value is looked up and
 * dropped without knowing its key (e.g. URL -> the views that show it; a recycled view is
 * dropped from the URL it showed before).
 */
public class HashBag<K, V> {

	private final Map<K, Set<V>> mMap = new HashMap<K, Set<V>>();

	public synchronized void add(K key, V value) {
		Set<V> values = mMap.get(key);
		if (values == null) {
			values = new HashSet<V>();
			mMap.put(key, values);
		}
		values.add(value);
	}

	/**
	 * Drops the value from whatever keys hold it; a key left without values is dropped too.
	 */
	public synchronized void removeValue(V value) {
		for (Iterator<Set<V>> it = mMap.values().iterator(); it.hasNext();) {
			Set<V> values = it.next();
			if (values.remove(value) && values.isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * @return true if at least one value is held under the key
	 */
	public synchronized boolean contains(K key) {
		return mMap.containsKey(key);
	}
}
