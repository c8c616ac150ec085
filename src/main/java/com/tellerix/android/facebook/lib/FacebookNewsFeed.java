/*
 * Adapts a news feed cursor into a CursorList of pages; each row's element comes from the
 * FacebookNewsFeedPage.getInstance factory, not a fixed constructor.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;
import com.tellerix.android.util.CursorList;

public class FacebookNewsFeed extends CursorList<FacebookNewsFeedPage>
{
    public FacebookNewsFeed(Cursor newsFeedCursor)
    {
        super(newsFeedCursor);
    }

    @Override
    protected FacebookNewsFeedPage createElement(Cursor cursor)
    {
        return FacebookNewsFeedPage.getInstance(cursor);
    }
}
