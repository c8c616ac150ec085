/*
 * Fills TextViews with text and hides them when the text is blank, optionally turning links in the
 * text into clickable spans. Each overload returns whether text was shown, so callers can adjust
 * surrounding views.
 */
package com.tellerix.android.newsfeed.templates;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.tellerix.feedcommon.utils.LinkifyUtil;

public class TextViewFillerHelper {

    /**
     * With a manager the message is formatted into a Spannable; the link movement method is set
     * only when text was shown, which is what makes the spans respond to taps.
     */
    public static boolean fillText(final TextView textView, 
            final String message, 
            final LinkifyUtil.LinkifyManager linkifyManager) {
        boolean result;
        if (linkifyManager == null) {
            result = fillText(textView, message, View.GONE);
        }
        else {
            Spannable text = LinkifyUtil.format(message, linkifyManager);
            result = fillText(textView, text, View.GONE);
            if (result) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return result;
    }

    /**
     * The text as is, GONE when empty.
     */
    public static boolean fillText(final TextView textView, final String message) {
        return fillText(textView, message, View.GONE);
    }

    public static boolean fillText(final TextView textView, 
            final CharSequence message, 
            final int preferredVisibility) {
        // Blank means null, zero length, or only whitespace: "  " has trimmed length 0.
        boolean empty = TextUtils.isEmpty(message) || (TextUtils.getTrimmedLength(message) == 0);
        // Blank input leaves the view's old text in place; only its visibility changes.
        if (!empty) {
            textView.setText(message);
        }
        textView.setVisibility(!empty ? View.VISIBLE : preferredVisibility);
        return !empty;
    }

}
