/*
 * Adapts a cursor into a CursorList whose elements are SocialContact objects, each built by
 * createElement from the given cursor.
 */
package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class SocialContacts extends CursorList<SocialContact> {	
	
	public SocialContacts(Cursor usersCursor) {
		super(usersCursor);
	}

	@Override
	protected SocialContact createElement(Cursor usersCursor) {
		return new SocialContact(usersCursor);
	}

}
