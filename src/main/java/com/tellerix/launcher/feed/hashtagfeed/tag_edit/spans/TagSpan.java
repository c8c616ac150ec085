/*
 * Image span drawing a tag as '#' plus text, while its source string keeps the bare tag that
 * getTag returns.
 */
package com.tellerix.launcher.feed.hashtagfeed.tag_edit.spans;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan which stores drawn tag as char sequence.
 */
public class TagSpan extends ImageSpan {

    TagSpan(String tag, Paint paint, Drawable deleteDrawable, boolean selected) {
        super(new TextDrawable("#" + tag, paint, deleteDrawable, selected), tag, ALIGN_BOTTOM);
    }
    
    /**
     * Rebuilds the span with another selected state, reusing the drawable's paint and delete icon.
     */
    TagSpan(TagSpan span, boolean selected) {
        this(span.getTag(), ((TextDrawable)span.getDrawable()).getPaint(), 
                ((TextDrawable)span.getDrawable()).getDeleteDrawable(), selected);
    }
    
    public String getTag() {
        return getSource();
    }
    
}
