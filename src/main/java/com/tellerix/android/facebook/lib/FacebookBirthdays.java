/*
 * createElement turns the cursor's current row into a FacebookBirthday for the CursorList base
 * class.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookBirthdays extends CursorList<FacebookBirthday> {
	public FacebookBirthdays(Cursor c) {
		super(c);
	}

	@Override
	protected FacebookBirthday createElement(Cursor c) {
		return new FacebookBirthday(c);
	}
}
