package com.tellerix.launcher.feed.hashtagfeed.llogic;

import static org.junit.Assert.assertEquals;

import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.hashtagfeed.HashTagAdapterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * How the hashtag feed pairs posts into rows, on a 320 dp wide screen (half: 160 dp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class LayoutLogicTest {

    private static final int SINGLE_TEXT = AdapterItemTypes.SINGLE_TEXT_ONLY.ordinal();
    private static final int SINGLE_IMAGE = AdapterItemTypes.SINGLE_WITH_IMAGE.ordinal();
    private static final int PAIR_TEXT = AdapterItemTypes.COMPOSITE_TEXT_ONLY.ordinal();
    private static final int PAIR_IMAGES = AdapterItemTypes.COMPOSITE_WITH_IMAGE.ordinal();

    private static int sId;

    private static HashtagItemInfo post(String img, int w, int h) {
        HashtagItemInfo info = new HashtagItemInfo();
        info.id = ++sId;
        info.imgUrl = img;
        info.imgWidth = w;
        info.imgHeight = h;
        return info;
    }

    private static List<Integer> rows(HashtagItemInfo... posts) {
        List<Integer> types = new ArrayList<Integer>();
        for (HashTagAdapterItem item : new LayoutLogic(RuntimeEnvironment.getApplication())
                .processAdapterItems(Arrays.asList(posts))) {
            types.add(item.getViewType());
        }
        return types;
    }

    @Test
    public void pairsNeighboursButNeverTwoPairsInARow() {
        // A B pair with their images; C is shown single after a pair; D E pair again (text only).
        assertEquals(Arrays.asList(PAIR_IMAGES, SINGLE_TEXT, PAIR_TEXT),
                rows(post("a", 400, 300), post("b", 400, 300), post(null, 0, 0), post(null, 0, 0), post(null, 0, 0)));
    }

    @Test
    public void imagesOfDifferentShapeStaySingleWhicheverComesFirst() {
        assertEquals(Arrays.asList(SINGLE_IMAGE, SINGLE_IMAGE), rows(post("a", 400, 400), post("b", 800, 400)));
        assertEquals(Arrays.asList(SINGLE_IMAGE, SINGLE_IMAGE), rows(post("a", 800, 400), post("b", 400, 400)));
        // Close enough (1.50 and 1.45) pairs.
        assertEquals(Arrays.asList(PAIR_IMAGES), rows(post("a", 300, 200), post("b", 290, 200)));
    }

    @Test
    public void imagesTooSmallToScaleShowAsText() {
        // 100 px would need 3.2x for a full row but only 1.6x for half a row.
        assertEquals(Arrays.asList(SINGLE_TEXT), rows(post("a", 100, 100)));
        assertEquals(Arrays.asList(PAIR_IMAGES), rows(post("a", 100, 100), post("b", 100, 100)));
        // 60 px is too small even for half a row: the pair shows text only.
        assertEquals(Arrays.asList(PAIR_TEXT), rows(post("a", 60, 60), post("b", 100, 100)));
    }

    @Test
    public void postsRepeatingAnImageAreDropped() {
        assertEquals(Arrays.asList(SINGLE_IMAGE), rows(post("same", 400, 300), post("same", 400, 300)));
    }
}
