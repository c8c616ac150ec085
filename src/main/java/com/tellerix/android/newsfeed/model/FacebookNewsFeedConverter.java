package com.tellerix.android.newsfeed.model;

import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;

import java.util.List;

/**
 * Represents object that is able to convert facebook representation of news feed
 * into adapter items and return the number of view types it supports (useful
 * when these adapter items are used to back up the list view).
 */
public interface FacebookNewsFeedConverter {

    /**
     * Converts set of pages with Facebook representation of news feed into
     * adapter items.
     *
     * @param pages      Set of pages with Facebook representation of news feed (typically
     *                   obtained by calling FacebookLib#getNewsFeed).
     * @param fbLib      Facebook lib wrapper instance
     * @return                All successfully converted adapter items.
     */
    public List<AdapterItem> convert(List<FacebookNewsFeedPage> pages, FacebookLib fbLib);

    /**
     * Returns count of view types that news feed adapter item can have.
     */
    public int getTemplateTypesCount();
}
