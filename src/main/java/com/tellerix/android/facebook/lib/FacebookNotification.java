/*
 * Holds one notification's ids, creation time and unread flag, taken from constructor arguments or
 * from a cursor row via set, which can also refill an existing object.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;
import android.util.Log;

public class FacebookNotification {
	private static final String TAG = FacebookNotification.class.getSimpleName();
	
	private long notification_id;
	private long sender_id;
	private long recipient_id;
	private long created_time;
	/**
	 * Kept as the raw cursor string, not converted to a boolean.
	 */
	private String is_unread;

	public FacebookNotification(long notification_id, long sender_id,
			long recipient_id, long created_time, String is_unread) {
		this.notification_id = notification_id;
		this.sender_id = sender_id;
		this.recipient_id = recipient_id;
		this.created_time = created_time;
		this.is_unread = is_unread;
	}
	
	public FacebookNotification(Cursor cursor) {
		set(cursor);
	}
	
	/**
	 * Columns are read in order and any exception stops the rest, so after a failure earlier
	 * fields hold new values and later ones keep their previous ones (0 or null for a new object);
	 * the failure is only logged.
	 */
	public void set(Cursor cursor) {
		try {
			notification_id = cursor.getLong(cursor.getColumnIndex("notification_id"));
			sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
			recipient_id = cursor.getLong(cursor.getColumnIndex("recipient_id"));
			created_time = cursor.getLong(cursor.getColumnIndex("created_time"));
			is_unread = cursor.getString(cursor.getColumnIndex("is_unread"));
		} catch (Exception e) {
			Log.d(TAG, "Creating a notification from cursor has failed");
			Log.d(TAG, e.getMessage());
		}		
	}

	public long getId() {
		return notification_id;
	}
	
	public void setId(long id) {
		this.notification_id = id;
	}

	public long getSenderId() {
		return sender_id;
	}

	public void setSenderId(long id) {
		this.sender_id = id;
	}
	
	public long getRecipientId() {
		return recipient_id;
	}
	
	public void setRecipientId(long id) {
		this.recipient_id = id;
	}
	
	public long getCreateTime() {
		return created_time;
	}
	
	public void setCreateTime(long createTime) {
		this.created_time = createTime;
	}

	public String getIsUnread() {
		return is_unread;
	}

	public void setIsUnread(String isUnread) {
		this.is_unread = isUnread;
	}
}
