package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

/**
 * Cursor-backed list of social places.
 * Don't forget to close the cursor when done!
 */
public class SocialPlaces extends CursorList<SocialPlace>
{
    public SocialPlaces(Cursor usersCursor)
    {
        super(usersCursor);
    }

    @Override
    protected SocialPlace createElement(Cursor cursor)
    {
        // Builds a SocialPlace for every row without checking the social type.
        return new SocialPlace(cursor);
    }
}
