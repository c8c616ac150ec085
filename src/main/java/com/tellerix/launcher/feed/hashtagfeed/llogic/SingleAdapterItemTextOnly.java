/*
 * Adapter item for one text-only post: createView builds a PostWithTextOnlyView_ with its layout
 * inflated, and bindData fills it from the wrapped info. prefetchImages does nothing, since no
 * image is shown.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.view.View;
import android.view.ViewGroup;

import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.hashtagfeed.HashTagAdapterItem;

public class SingleAdapterItemTextOnly implements HashTagAdapterItem {

    private HashtagItemInfo mInfo;

    public SingleAdapterItemTextOnly(HashtagItemInfo info) {
        mInfo = info;
    }

    @Override
    public long getId() {
        // The item's id is the wrapped post's id.
        return mInfo.id;
    }

    @Override
    public int getViewType() {
        return AdapterItemTypes.SINGLE_TEXT_ONLY.ordinal();
    }

    @Override
    public View createView(ViewGroup parent) {
        return PostWithTextOnlyView_.build(parent.getContext());
    }

    @Override
    public void bindData(View view, BetterImagePool imagePool, String[] tags) {
        ((PostWithTextOnlyView) view).bind(mInfo, tags);
    }

    @Override
    public void prefetchImages(BetterImagePool imagePool) {
        // nothing to do
    }

}
