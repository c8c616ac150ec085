/*
 * Presents posts from a cursor as a CursorList, supplying the factory that turns the cursor's
 * current row into a FacebookPost.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

/**
 * List of posts backed by a cursor.
 */
public class FacebookPosts extends CursorList<FacebookPost> {
    
    public FacebookPosts(Cursor cursor) {
        super(cursor);
    }

    @Override
    protected FacebookPost createElement(Cursor c) {
        return new FacebookPost(c);
    }
}
