/*
 * Wraps a Context and passes getContentResolver straight through to the wrapped context unchanged.
 */
package com.tellerix.android.facebook.util.tracer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;

public class TracerContextWrapper extends ContextWrapper {

	public TracerContextWrapper(Context base) {
		super(base);
	}

	@Override
	public ContentResolver getContentResolver() {
		return super.getContentResolver();
	}
}
