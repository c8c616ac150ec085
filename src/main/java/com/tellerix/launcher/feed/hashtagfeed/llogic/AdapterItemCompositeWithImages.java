/*
 * Adapter item that shows two posts with images side by side in one row. Its constructor makes the
 * right post match the left post's size. bindData then binds left and right to the row's first and
 * second PostWithImageView children, and prefetchImages requests both URLs from the image pool.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.hashtagfeed.HashTagAdapterItem;
import com.tellerix.soho.R;

public class AdapterItemCompositeWithImages implements HashTagAdapterItem {

    private HashtagItemInfo mLeft;
    private HashtagItemInfo mRight;

    public AdapterItemCompositeWithImages(HashtagItemInfo left, HashtagItemInfo right) {
        mLeft = left;
        // Mutates the right item in place: it takes the left item's width and height, and its URL
        // is decorated to request exactly that size. Both halves therefore render at equal
        // dimensions, and prefetch and bind later use this decorated URL.
        right.imgWidth = left.imgWidth;
        right.imgHeight = left.imgHeight;
        right.imgUrl = ImageSizeOption.exactly(mLeft.imgWidth, mLeft.imgHeight).decorateUrl(right.imgUrl);
        mRight = right;
    }

    @Override
    public long getId() {
        // The composite is identified by its left post's id.
        return mLeft.id;
    }

    @Override
    public int getViewType() {
        return AdapterItemTypes.COMPOSITE_WITH_IMAGE.ordinal();
    }

    @Override
    public View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.hashtag_post_with_image_composite, parent, false);
    }

    @Override
    public void bindData(View view, BetterImagePool imagePool, String[] tags) {
        LinearLayout ll = (LinearLayout) view;
        ((PostWithImageView) ll.getChildAt(0)).bind(mLeft, imagePool, tags);
        ((PostWithImageView) ll.getChildAt(1)).bind(mRight, imagePool, tags);
    }

    @Override
    public void prefetchImages(BetterImagePool imagePool) {
        imagePool.prefetch(mLeft.imgUrl);
        imagePool.prefetch(mRight.imgUrl);
    }
}
