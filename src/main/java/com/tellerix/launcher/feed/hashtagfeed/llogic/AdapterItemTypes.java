package com.tellerix.launcher.feed.hashtagfeed.llogic;

/**
 * list adapter item types
 */
public enum AdapterItemTypes {
    /**
     * Ordinals are used as adapter view types, so reordering or inserting constants changes the
     * type numbers.
     */
    SINGLE_TEXT_ONLY, SINGLE_WITH_IMAGE, COMPOSITE_TEXT_ONLY, COMPOSITE_WITH_IMAGE,
}
