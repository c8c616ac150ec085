/*
 * Checks two separate signals for whether calendar sync is on for the app's account.
 * isCalendarSyncEnabled reads the calendar provider's sync_events flag for every calendar row that
 * belongs to the account. isAccountSyncEnabled asks the system sync settings whether automatic
 * sync is on for the calendar authority. Neither method calls the other, so callers must decide
 * which signal, or both, they need.
 */
package com.tellerix.android.facebook.events;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class CalendarEventsUtils {
	
	public static final String _SYNC_ACCOUNT = "_sync_account";
	public static final String _SYNC_ACCOUNT_TYPE = "_sync_account_type";
	public static final String SYNC_EVENTS = "sync_events";
	
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");

	public static boolean isCalendarSyncEnabled(Context c) {
		boolean enable = true;
		String selection;
		String[] selectedArgs = { "Facebook for SO.HO", "com.tellerix.android.facebook" };
		// From API 14 the calendars table matches rows on account_name and account_type; older
		// providers use the _sync_account columns instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			selection = "account_name=? AND account_type=?";
		}
		else {
			selection = _SYNC_ACCOUNT + "=? AND " + _SYNC_ACCOUNT_TYPE + "=?";
		}
		Cursor calendarCursor = c.getContentResolver().query(CalendarEventsUtils.CONTENT_URI, new String[] {SYNC_EVENTS}, selection, selectedArgs, null);
		if (calendarCursor != null) {
			try {
				while(calendarCursor.moveToNext()) {
					// A single matching calendar with sync_events 0 makes the result false. No
					// rows or a null cursor leaves the result true.
					if (calendarCursor.getInt(0) == 0) {
						enable = false;
					}
				}
			}
			finally {
				calendarCursor.close();
			}
		}
		
		return enable;
		
	}
	
	public static boolean isAccountSyncEnabled(Context c) {
		boolean enable = false;
		
		AccountManager accountManager = AccountManager.get(c);
		Account[] accounts = accountManager.getAccountsByType("com.tellerix.android.facebook");

		if (accounts != null && accounts.length != 0) {
			// Only the first account of the type is consulted; with no account, the result is
			// false.
			Account account = accounts[0];
			enable = ContentResolver.getSyncAutomatically(account, AUTHORITY);
		}
		return enable;
	}
}
