/*
 * Adapts a cursor of user or page rows into a CursorList whose elements are FacebookIdentity
 * objects, one per row.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookIdentities extends CursorList<FacebookIdentity>
{
    public FacebookIdentities(Cursor usersCursor)
    {
        super(usersCursor);
    }

    @Override
    protected FacebookIdentity createElement(Cursor cursor)
    {
        return new FacebookIdentity(cursor);
    }
}
