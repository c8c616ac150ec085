package com.tellerix.launcher.feed.hashtagfeed;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.tellerix.android.commons.view.InqTextView;

/**
 * Hashtag formatted view.
 */
public class HashtagView extends InqTextView {

    /** Prefix for user tag */
    private static final String TAG_PREFIX = "#";

    /** Color palette for user tags (in order matching user tags in the tags edit box) */
    private static final int[] TAG_COLORS = {
            0xFF49AC90,
            0xFFBF5942,
            0xFF924464
    };

    private static final int TAG_COLORS_COUNT = TAG_COLORS.length;

    public HashtagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With null or empty postTags the text is set to null.
     */
    public void setTags(String postTags, String[] allTags) {
        setText(resolveTagString(postTags, allTags));
    }

    /**
     * Space-quote string (add heading/trailing spaces if it has not one) <code>q</code>
     * 
     * @param q
     *            string to be quoted
     * @return quoted string
     */
    private String ensureIsSpaceQuoted(String q) {
        // "cat" becomes " cat ". " cat " stays unchanged, so tags already padded by the loader are
        // not padded twice.
        q = q.startsWith(" ") ? q : " " + q;
        q = q.endsWith(" ") ? q : q + " ";
        return q;
    }

    protected CharSequence resolveTagString(String postTags, String[] allTags) {
        // Empty or null postTags give a null result, and no tag is searched.
        SpannableStringBuilder result = TextUtils.isEmpty(postTags)
                ? null
                : new SpannableStringBuilder();

        if (result != null) {
            boolean firstTag = true;
            for (int i = 0; i < allTags.length; i++) {
                String tag = allTags[i];
                if (postTags.contains(ensureIsSpaceQuoted(tag))) {
                    if (!firstTag)
                        // need to add a white space before this tag
                        result.append(" ");
                    else
                        firstTag = false;
                    final int startPos = result.length();
                    // trim removes the padding, so " cat " is shown as "#cat".
                    result.append(TAG_PREFIX).append(tag.trim());
                    final int endPos = result.length();
                    // Color follows the tag's position in allTags, not match order: with three
                    // colors, index 3 wraps to 3 % 3 = 0, the first color.
                    final int color = TAG_COLORS[i % TAG_COLORS_COUNT];
                    result.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return result;
    }
}
