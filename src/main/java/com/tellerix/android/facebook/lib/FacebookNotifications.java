/*
 * Adapts a cursor of notification rows into a CursorList whose elements are FacebookNotification
 * objects, one per row.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookNotifications extends CursorList<FacebookNotification> {
	public FacebookNotifications(Cursor notificationsCursor) {
		super(notificationsCursor);
	}

	@Override
	protected FacebookNotification createElement(Cursor cursor) {
		return new FacebookNotification(cursor);
	}
}
