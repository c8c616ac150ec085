package com.tellerix.launcher.feed.hashtagfeed.tag_edit.spans;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;

import com.tellerix.soho.R;

public class TagSpanFactory {

    private final Paint mPaint;
    private final Drawable mDeleteDrawable;

    /**
     * The delete icon is loaded once and shared by every span this factory creates, so its bounds
     * are reset by each new TextDrawable.
     */
    public TagSpanFactory(Context context, Paint paint) {
        mDeleteDrawable = context.getResources().getDrawable(R.drawable.ic_hashtag_textfield_remove);
        mPaint = paint;
    }

    /**
     * Creates new span representation of tag plus store it in editable string
     * in specified location.
     * 
     * @param editable where new span should be set
     * @param tag span representation
     * @param begin where to put span
     * @param end where to put span
     * @return span that was added to string
     */
    public TagSpan put(Editable editable, String tag, int begin, int end) {
        TagSpan span = new TagSpan(tag, mPaint, mDeleteDrawable, false);
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
        editable.setSpan(span, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Replace tag span in the string to its "selected" version.
     *
     * @param editable where the span is located
     * @param span to select
     * @return span representation inside editable after selection
     */
    public TagSpan select(Editable editable, TagSpan span) {
        // A span's selected state is fixed when it is built, so selecting swaps a new span over
        // the same range; callers must keep the returned span because the old one is detached.
        if (span == null) {
            return null;
        }

        TagSpan result = null;

        int begin = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);
        // A span not attached to this editable reports -1 for its start and end; then nothing
        // changes and null is returned.
        if (begin >= 0 && end >= 0) {
            result = new TagSpan(span, true);
            // The old span is removed first so the range never carries two tag spans.
            editable.removeSpan(span);
            editable.setSpan(result, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Replace tag span in the string to its "normal" version.
     *
     * @param editable where the span is located
     * @param span to unselect
     * @return unselected span representation inside editable if the span was
     *         found in it, null otherwise
     */
    public TagSpan unselect(Editable editable, TagSpan span) {
        // Same swap as select, but back to the normal look.
        if (span == null) {
            return null;
        }

        TagSpan result = null;

        int begin = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);
        if (begin >= 0 && end >= 0) {
            result = new TagSpan(span, false);
            editable.removeSpan(span);
            editable.setSpan(result, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
    
}
