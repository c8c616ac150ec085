/*
 * Wraps a Cursor, records the creation call stack, and registers with CursorTracer under its tag
 * when tracing is on.
 */
package com.tellerix.android.facebook.util.tracer;

import android.database.Cursor;
import android.database.CursorWrapper;

public class TraceableCursor extends CursorWrapper {

	private Throwable stackTrace;
	private String tag;

	public TraceableCursor(String tag, Cursor cursor) {
		super(cursor);
		this.tag = tag;
		// this can be expensive so use it wisely
		stackTrace = new Throwable();
		if (CursorTracer.isTracingEnabled()) {
			CursorTracer.trace(tag, this);
		}
	}

	@Override
	public void close() {
		super.close();
		// Removal does nothing for an unregistered cursor, so close works whether or not tracing
		// was enabled.
		CursorTracer.stopTracing(tag, this);
	}

	public void printStackTrace() {
		stackTrace.printStackTrace();
	}

}
