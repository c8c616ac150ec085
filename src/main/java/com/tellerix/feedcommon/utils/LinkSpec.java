/*
 * Holds one link: its URL, its range in the input text, and its range in the rewritten output
 * text.
 */
package com.tellerix.feedcommon.utils;

class LinkSpec {
    String url;
    int inStart;
    int inEnd;
    LinkifyUtil.TransformFilter tFilter;

    int outStart;
    int outEnd;

    LinkSpec(LinkifyUtil.TransformFilter f) {
        tFilter = f;
    }

    void setStart(int start) {
        outStart = inStart = start;
    }

    void setEnd(int end) {
        outEnd = inEnd = end;
    }
}
