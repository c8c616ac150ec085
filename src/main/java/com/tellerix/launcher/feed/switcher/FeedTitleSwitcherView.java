/*
 * Stacks feed title views vertically inside a popup, one title per enabled feed type, with the
 * chosen top title laid out first and the rest below it. setAvailableTitles rebuilds the children
 * and must run before setTopTitle or any title lookup, since both read the map it fills. Every
 * child shares one static layout-params object, whose bottom margin sets the gap used by both
 * measuring and layout. Clicks and shout events from the titles go through internal listeners, so
 * outer listeners can be set or replaced at any time without touching the title views.
 */
package com.tellerix.launcher.feed.switcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.launcher.feed.FeedTitleView;
import com.tellerix.launcher.feed.FeedTitleView_;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.soho.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * A view that renders all connected feed titles on top of each other with configurable spacing between.
 */
public class FeedTitleSwitcherView extends ViewGroup {
    /**
     * One instance is shared by every child and by every FeedTitleSwitcherView. Its bottomMargin
     * is reassigned on each setAvailableTitles call and supplies the gap below each title.
     */
    private static final MarginLayoutParams LAYOUT_PARAMS = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);

    /**
     * An EnumMap, so iteration follows the enum's declaration order. onLayout depends on this for
     * the order of the titles under the top one.
     */
    private final Map<FeedType, FeedTitleView> mTitles;
    /**
     * Null until setTopTitle is called, and reset to null each time the titles are rebuilt.
     */
    private FeedType mTopTitle;
    private OnClickListener mTitleClickListener;
    private FeedTitleView.OnShoutListener mShoutListener;

    public FeedTitleSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitles = new EnumMap<FeedType, FeedTitleView>(FeedType.class);
    }

    public FeedTitleSwitcherView(Context context) {
        super(context);
        mTitles = new EnumMap<FeedType, FeedTitleView>(FeedType.class);
    }

    public FeedTitleSwitcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTitles = new EnumMap<FeedType, FeedTitleView>(FeedType.class);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Checks identity, not type, so only the shared LAYOUT_PARAMS passed by setAvailableTitles
        // is accepted. Any other addView call throws.
        if (p != LAYOUT_PARAMS) {
            throw new IllegalStateException("This view doesn't accept adding controls besides internal");
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            // Height is the sum of each child's height plus one margin per child. For example,
            // three 40px titles with an 8px margin give 3 × (40 + 8) = 144px, including a trailing
            // margin under the last title.
            maxHeight += child.getMeasuredHeight() + LAYOUT_PARAMS.bottomMargin;
        }

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        int width = r - l;

        // The top title always takes the first slot at y = 0, whatever its place in the child list
        // or the map.
        if (mTopTitle != null) {
            FeedTitleView child = mTitles.get(mTopTitle);
            int bottom = top + child.getMeasuredHeight();
            child.layout(0, top, width, bottom);
            top = bottom + LAYOUT_PARAMS.bottomMargin;
        }

        // The remaining titles follow in enum order. The top title is skipped so it is not laid
        // out twice.
        for (Map.Entry<FeedType, FeedTitleView> entry : mTitles.entrySet()) {
            if (entry.getKey() != mTopTitle) {
                FeedTitleView child = entry.getValue();
                int bottom = top + child.getMeasuredHeight();
                child.layout(0, top, width, bottom);
                top = bottom + LAYOUT_PARAMS.bottomMargin;
            }
        }
    }

    public void setAvailableTitles(Collection<FeedType> titles) {
        mTopTitle = null;
        mTitles.clear();
        // The old views are dropped before new ones are built, so views returned earlier by
        // getTitleView are no longer children.
        removeAllViews();

        // The margin is read again on every rebuild, which keeps it current with the resources.
        LAYOUT_PARAMS.bottomMargin = getResources().getDimensionPixelSize(R.dimen.feed_title_switcher_margin);

        for (FeedType feedType : titles) {
            FeedTitleView title = FeedTitleView_.build(getContext());
            title.setFeedType(feedType);
            title.setOnClickListener(mInternalClickListener);
            title.setShoutListener(mInternalShoutListener);

            // Inserting at index 0 reverses the child order relative to the collection. The last
            // feed type added becomes child 0 and is drawn first.
            addView(title, 0, LAYOUT_PARAMS);
            mTitles.put(feedType, title);
        }
    }

    public FeedTitleView getTopTitleView() {
        // Returns null when no top title is set or the type has no view.
        return mTitles.get(mTopTitle);
    }

    public FeedTitleView getTitleView(FeedType feedType) {
        return mTitles.get(feedType);
    }

    public void setTopTitle(FeedType title) {
        // Same type means no work. Otherwise the title is moved to the end of the child list so it
        // draws above the others while they overlap during animation. requestLayout then lets
        // onLayout move it to the first slot.
        if (mTopTitle != title) {
            mTopTitle = title;
            bringTitleToFront(mTopTitle);
            requestLayout();
        }
    }

    public void bringTitleToFront(FeedType feedType) {
        FeedTitleView titleView = mTitles.get(feedType);
        if (titleView != null) {
            bringChildToFront(titleView);
        }
    }

    public void setOnTitleClickListener(OnClickListener listener) {
        mTitleClickListener = listener;
    }

    public void setOnShoutListener(FeedTitleView.OnShoutListener listener) {
        mShoutListener = listener;
    }

    /**
     * The titles always hold this listener. It forwards to whatever listener is set at click time
     * and does nothing when none is set.
     */
    private final OnClickListener mInternalClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mTitleClickListener != null) {
                mTitleClickListener.onClick(view);
            }
        }
    };

    private final FeedTitleView.OnShoutListener mInternalShoutListener = new FeedTitleView.OnShoutListener() {
        @Override
        public void onClick(FeedTitleView view) {
            if (mShoutListener != null) {
                mShoutListener.onClick(view);
            }
        }
    };
}
