/*
 * Adapter item for one post with an image: createView builds a PostWithImageView_, and bindData
 * binds the post and the image pool into it. prefetchImages asks the pool to prefetch the post's
 * image URL.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.view.View;
import android.view.ViewGroup;

import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.hashtagfeed.HashTagAdapterItem;

public class SingleAdapterItemWithImage implements HashTagAdapterItem {

    private HashtagItemInfo mInfo;

    public SingleAdapterItemWithImage(HashtagItemInfo info) {
        mInfo = info;
    }

    @Override
    public long getId() {
        return mInfo.id;
    }

    @Override
    public int getViewType() {
        return AdapterItemTypes.SINGLE_WITH_IMAGE.ordinal();
    }

    @Override
    public View createView(ViewGroup parent) {
        return PostWithImageView_.build(parent.getContext());
    }

    /**
     * The view passed in must be one made by createView, since it is cast to PostWithImageView.
     */
    @Override
    public void bindData(View view, BetterImagePool imagePool, String[] tags) {
        ((PostWithImageView) view).bind(mInfo, imagePool, tags);
    }

    @Override
    public void prefetchImages(BetterImagePool imagePool) {
        imagePool.prefetch(mInfo.imgUrl);
    }
}
