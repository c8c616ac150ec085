/*
 * Keeps a static registry of open TraceableCursor instances grouped by tag, so cursors that were
 * never closed can be listed in the log. Cursors add themselves with trace when created and remove
 * themselves with stopTracing on close. print dumps whatever remains, optionally with the stack
 * captured when each cursor was created.
 */
package com.tellerix.android.facebook.util.tracer;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CursorTracer {
	private static final String TAG = CursorTracer.class.getSimpleName();

	private static boolean sTracingEnabled = false;
	private static boolean sShowStackTraces = false;

	/**
	 * A tag is removed once its list empties, so every key present here maps to a non-empty list.
	 */
	private static Map<String, List<TraceableCursor>> sTracedCursors = new HashMap<String, List<TraceableCursor>>();

	public synchronized static void trace(String tag, TraceableCursor cursor) {
		if (sTracedCursors.containsKey(tag)) {
			sTracedCursors.get(tag).add(cursor);
		} else {
			List<TraceableCursor> l = new ArrayList<TraceableCursor>();
			l.add(cursor);
			sTracedCursors.put(tag, l);
		}
	}

	public synchronized static void stopTracing(String tag, TraceableCursor cursor) {
		if (sTracedCursors.containsKey(tag)) {
			List<TraceableCursor> l = sTracedCursors.get(tag);
			l.remove(cursor);
			if (l.isEmpty()) {
				sTracedCursors.remove(tag);
			}
		}

	}

	/**
	 * Only read when a TraceableCursor is constructed; turning tracing off does not drop cursors
	 * already registered.
	 */
	public static void enableTracing(boolean state) {
		sTracingEnabled = state;
	}

	public static boolean isTracingEnabled() {
		return sTracingEnabled;
	}

	/**
	 * This only works if tracing is enabled
	 * 
	 * @param state
	 */
	public static void showStackTraces(boolean state) {
		sShowStackTraces = state;
	}

	public static boolean isShowStackTraces() {
		return sShowStackTraces;
	}

	public static void print(String tag) {
		Log.d(TAG, "Not closed cursors for: " + tag);
		if (sTracedCursors.containsKey(tag)) {
			List<TraceableCursor> l = sTracedCursors.get(tag);
			Log.d(TAG, "Cursors not closed: " + l.size());
			if (sShowStackTraces) {
				Log.d(TAG, "Stack Traces >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
				for (int i = 0; i < l.size(); i++) {
					l.get(i).printStackTrace();
				}
			}
		} else {
			Log.d(TAG, "All cursors have been closed");
		}
	}

	public synchronized static void print() {
		Log.d(TAG, "-------------- Cursor Tracer ---------------------");
		// The class lock is held while iterating, so trace and stopTracing cannot change the map
		// in the middle of the loop.
		for (String tag : sTracedCursors.keySet()) {
			print(tag);
		}
		Log.d(TAG, "--------------------------------------------------");
	}
}
