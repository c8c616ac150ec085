/*
 * createElement turns the cursor's current row into a FacebookAlbum for the CursorList base class.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

public class FacebookAlbums extends CursorList<FacebookAlbum> {
    public FacebookAlbums(Cursor c) {
        super(c);
    }

    @Override
    protected FacebookAlbum createElement(Cursor c) {
        return new FacebookAlbum(c);
    }
}
