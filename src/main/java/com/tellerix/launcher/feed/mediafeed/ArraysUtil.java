/*
 * Tells whether two lists hold equal elements over their first position entries; two null lists
 * count as equal.
 */
package com.tellerix.launcher.feed.mediafeed;

import java.util.Iterator;
import java.util.List;

public class ArraysUtil {

	public static boolean equalsBeforePosition(final List<?> a, final List<?> b, int position) {
		if (a==null) {
			return b==null;
		}
		if (b==null) {
			return false;
		}
		Iterator<?> itA = a.iterator();
		Iterator<?> itB = b.iterator();
		for (int i=0; i<position; i++) {
			// If a ends early, the lists match only if b ends at the same point: [x] against [x,y]
			// at position 3 gives false.
			if (!itA.hasNext()) {
				return !itB.hasNext();
			}
			if (!itB.hasNext()) {
				return false;
			}
			Object objA = itA.next();
			Object objB = itB.next();
			if (!objA.equals(objB)) {
				return false;
			}
		}
		return true;
	}

}
