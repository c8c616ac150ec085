/*
 * Holds the adapter items and space-padded tags from one load, which are handed to the adapter
 * together. isEmpty counts a null or empty list as empty, which makes the loader reload rather
 * than reuse the result.
 */
package com.tellerix.launcher.feed.hashtagfeed;

import java.util.List;

public class HashTagFeedLoaderResult {

    private final List<HashTagAdapterItem> mItemList;
    private final String[] mTags;

    public HashTagFeedLoaderResult(List<HashTagAdapterItem> itemList, String[] tags) {
        mItemList = itemList;
        mTags = tags;
    }

    public List<HashTagAdapterItem> getItemList() {
        return mItemList;
    }

    public String[] getTags() {
        return mTags;
    }

    public boolean isEmpty() {
        return mItemList == null || mItemList.isEmpty();
    }

}
