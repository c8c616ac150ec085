/*
 * Adapts a cursor of event rows into a CursorList whose elements are FacebookEvent objects, one
 * built per row.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookEvents extends CursorList<FacebookEvent>
{
    public FacebookEvents(Cursor eventsCursor)
    {
        super(eventsCursor);
    }

    @Override
    protected FacebookEvent createElement(Cursor cursor)
    {
        return new FacebookEvent(cursor);
    }
}
