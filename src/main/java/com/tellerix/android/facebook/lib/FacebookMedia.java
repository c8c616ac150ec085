/*
 * Adapts a cursor of media rows into a CursorList whose elements are FacebookMediaItem objects,
 * one per row.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookMedia extends CursorList<FacebookMediaItem>
{
    public FacebookMedia(Cursor cursor)
    {
        super(cursor);
    }

    @Override
    protected FacebookMediaItem createElement(Cursor cursor)
    {
        return new FacebookMediaItem(cursor);
    }
}
