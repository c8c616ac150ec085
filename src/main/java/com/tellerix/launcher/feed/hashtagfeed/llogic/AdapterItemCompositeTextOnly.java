/*
 * Adapter item that shows two posts side by side as text, binding the left info to the first child
 * and the right info to the second child of one inflated row layout. It reports the left post's id
 * and the COMPOSITE_TEXT_ONLY ordinal as its view type, and it loads no images.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.hashtagfeed.HashTagAdapterItem;
import com.tellerix.soho.R;

public class AdapterItemCompositeTextOnly implements HashTagAdapterItem {

    private HashtagItemInfo mLeft;
    private HashtagItemInfo mRight;

    public AdapterItemCompositeTextOnly(HashtagItemInfo left, HashtagItemInfo right) {
        mLeft = left;
        mRight = right;
    }

    @Override
    public long getId() {
        return mLeft.id;
    }

    @Override
    public int getViewType() {
        return AdapterItemTypes.COMPOSITE_TEXT_ONLY.ordinal();
    }

    @Override
    public View createView(ViewGroup parent) {
        // The layout's first two children must be PostWithTextOnlyView instances, since bindData
        // casts them by index.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.hashtag_post_text_only_composite, parent, false);
    }

    @Override
    public void bindData(View view, BetterImagePool imagePool, String[] tags) {
        LinearLayout ll = (LinearLayout) view;
        ((PostWithTextOnlyView) ll.getChildAt(0)).bind(mLeft, tags);
        ((PostWithTextOnlyView) ll.getChildAt(1)).bind(mRight, tags);
    }

    @Override
    public void prefetchImages(BetterImagePool imagePool) {
        // nothing to do
    }
}
