package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.WindowManager;

import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.hashtagfeed.HashTagAdapterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * logic to decide how to lay out structured feed items in the list view
 */
public class LayoutLogic {

    // double width
    private static final float MAX_SCALE = 2;

    private final int mDisplayWidthDP;
    private final int mHalfDisplayWidthDP;

    public LayoutLogic(Context ctx) {
        WindowManager wmanager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point displaySize = new Point();
        wmanager.getDefaultDisplay().getSize(displaySize);
        float density = ctx.getResources().getDisplayMetrics().density;
        // Example: 1080 px at density 3.0 gives 360 dp and a half width of 180 dp.
        mDisplayWidthDP = (int) (displaySize.x / density); // cast rounds down
        mHalfDisplayWidthDP = mDisplayWidthDP / 2;
    }

    /**
     * iterates the given information and converts it to a list of adapter
     * items that will be displayed in the list view.
     * 
     * this decides if two items are to be joined in
     * a composite or not.
     */
    public List<HashTagAdapterItem> processAdapterItems(List<HashtagItemInfo> items) {

        List<HashTagAdapterItem> result = new ArrayList<HashTagAdapterItem>();

        // Duplicates are removed before pairing, so a dropped item does not leave a gap between
        // neighbours.
        Collection<HashtagItemInfo> itemsToAdd = filterOutDuplicates(items);

        HashtagItemInfo prev = null;
        HashtagItemInfo info = null;
        // Starts true so the first two items may join. After a composite the next item is always
        // shown single, so two composites are never adjacent. For example, A B C D gives [AB], C,
        // D.
        boolean prevWasSingle = true;

        for (Iterator<HashtagItemInfo> iter = itemsToAdd.iterator(); iter.hasNext();) {
            info = iter.next();
            if (prev != null) {
                // when:
                // 1) the previous item was displayed "single" and
                // 2) a join of this two items is possible
                // join them into a composite
                if (prevWasSingle && canJoin(prev, info)) {
                    result.add(createAdapterItemComposite(prev, info));
                    prev = null;
                    // Clearing info stops the tail check from adding the joined item again when it
                    // was the last one.
                    info = null;
                    prevWasSingle = false;
                } else {
                    result.add(createSingleAdapterItem(prev));
                    prevWasSingle = true;
                }
            }
            prev = info;
        }

        // A non-null info is the last item, still unplaced. For an empty list info stays null and
        // the result is empty.
        if (info != null) {
            result.add(createSingleAdapterItem(info));
        }

        return result;
    }

    /**
     * filter hashtag items with identical images out of the list
     */
    private Collection<HashtagItemInfo> filterOutDuplicates(List<HashtagItemInfo> items) {

        Set<String> imgUrlSet = new HashSet<String>();
        List<HashtagItemInfo> result = new ArrayList<HashtagItemInfo>();

        for (Iterator<HashtagItemInfo> iter = items.iterator(); iter.hasNext();) {
            HashtagItemInfo item = iter.next();
            // Items without an image are always kept. Of items sharing an image URL only the first
            // is kept, and order is preserved.
            if (TextUtils.isEmpty(item.imgUrl) || imgUrlSet.add(item.imgUrl)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * helper method to create composite items. will return either a text-only
     * composite or an image composite, depending on given parameters.
     */
    private HashTagAdapterItem createAdapterItemComposite(HashtagItemInfo prev, HashtagItemInfo curr) {
        // Each half must be at least half as wide as the target. With a 180 dp half width, an
        // image 91 wide passes (180/91 ≈ 1.98) and one 90 wide fails (exactly 2.0, and the check
        // is strict).
        if (prev.imgUrl == null || curr.imgUrl == null || !isBigEnough(mHalfDisplayWidthDP, prev.imgWidth)
                || !isBigEnough(mHalfDisplayWidthDP, curr.imgWidth)) {
            // join text-only when
            // 1) at least one has no image or
            // 2) at least one image is not big enough
            return new AdapterItemCompositeTextOnly(prev, curr);
        } else {
            // join with images
            return new AdapterItemCompositeWithImages(prev, curr);
        }
    }

    /**
     * helper method to create single items. will return either a text-only item
     * or an image item, depending on whether the image is available and big
     * enough.
     */
    private HashTagAdapterItem createSingleAdapterItem(HashtagItemInfo prev) {
        // Full-width rule. With 360 dp an image needs a width above 180.
        return (prev.imgUrl != null && isBigEnough(mDisplayWidthDP, prev.imgWidth)) ? new SingleAdapterItemWithImage(prev) : new SingleAdapterItemTextOnly(
                prev);
    }

    private boolean canJoin(HashtagItemInfo prev, HashtagItemInfo curr) {

        boolean joinable = true;

        // when at least one has an image
        if (prev.imgUrl != null || curr.imgUrl != null) {
            // join only when the aspect ratios are similar enough
            float prevAspectRatio = (float) prev.imgWidth / prev.imgHeight;
            // When only one item has an image, the other item's width and height still go into its
            // ratio. Example: 1.50 against 1.45 differs by 0.05 and joins, whichever comes first.
            float currAspectRatio = (float) curr.imgWidth / curr.imgHeight;
            // differences below 0.1 are fine
            joinable = Math.abs(prevAspectRatio - currAspectRatio) < 0.1;
        }

        return joinable;
    }

    /**
     * checks if an image of given actualWidth is big enough to scale up to
     * desiredWidth
     * 
     * max scale factor is MAX_SCALE
     */
    private boolean isBigEnough(int desiredWidth, int actualWidth) {

        // check if the provided image is big enough
        return (float) desiredWidth / actualWidth < MAX_SCALE;
    }

}
