/*
 * Edit field in which each space-terminated word becomes a TagSpan drawn by TagSpanFactory; only
 * the text after the last tag stays plain and editable. A TextWatcher runs onTextChanged after
 * every edit. It clears the tag selection, then either cuts input at the tag limit or strips '#'
 * and extra spaces and turns finished words into spans, while mChangingText keeps its own edits
 * from re-entering. Backspace and taps on a tag follow one two-step rule: the first selects the
 * tag and the second deletes it. onSelectionChanged keeps the cursor after the last tag.
 */
package com.tellerix.launcher.feed.hashtagfeed.tag_edit;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.tellerix.android.commons.view.CustomTypeFaceEditText;
import com.tellerix.launcher.feed.hashtagfeed.tag_edit.spans.TagSpan;
import com.tellerix.launcher.feed.hashtagfeed.tag_edit.spans.TagSpanFactory;

import java.util.Arrays;
import java.util.Comparator;

public class TagEditor extends CustomTypeFaceEditText {

    private TagSpanFactory mSpanFactory;

    /**
     * Highlighted tag. A second backspace or tap on it deletes it.
     */
    private TagSpan mSelectedTag;

    private OnTagsChangedListener mOnTagsEditedListener;

    /**
     * Set while this class edits the text itself, so the watcher's nested calls skip processing.
     */
    private boolean mChangingText;

    /**
     * Zero or less means no limit.
     */
    private int mTagLimit;

    /**
     * The watcher sets this on any change and setTags clears it at its end, so it tells whether
     * the text was edited after loading.
     */
    private boolean mHasTextChangedAfterLastInit = false;

    public TagEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private class TagEditorInputConnection extends InputConnectionWrapper {

        public TagEditorInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        /**
         * This call comes with no separate press and release, so it is treated as a release.
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if ((beforeLength > 0) && onHandleBackspace(true)) {
                return true;
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        /**
         * A DEL down event is consumed whenever a tag ends just before the cursor. The select or
         * delete happens on the up event, so one press acts once.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                    && onHandleBackspace(event.getAction() == KeyEvent.ACTION_UP)) {
                return true;
            }

            return super.sendKeyEvent(event);
        }
    }

    private void init(Context context) {
        mSpanFactory = new TagSpanFactory(context, getPaint());

        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TagEditor.this.onTextChanged(true);
                mHasTextChangedAfterLastInit = true;
            }
        });
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new TagEditorInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * Checks the character before the cursor. If a tag covers it, the first backspace selects that
     * tag and the next one deletes it, and the normal delete is suppressed.
     */
    private boolean onHandleBackspace(boolean backSpaceReleased) {
        boolean handled = false;
        int previousTagSelectionEnd = getSelectionStart() - 1;
        Editable text = getText();
        TagSpan[] tags = text.getSpans(previousTagSelectionEnd, previousTagSelectionEnd,
                TagSpan.class);

        if (tags.length != 0) {
            if (!backSpaceReleased) {
                handled = true;
            } else {
                TagSpan tagToSelect = tags[0];
                if (tagToSelect == mSelectedTag) {
                    removeSelectedTag();
                    handled = true;
                }
                else if (selectTag(tagToSelect)) {
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * An existing span is kept only when it has the same bounds and text. Any other span in the
     * range is removed and a new one is put in through the factory, so a word that was changed or
     * shifted gets its span rebuilt.
     */
    private void addSpanIfNotExists(Editable text, int spanStart, int spanEnd) {
        String tagText = TextUtils.substring(text, spanStart, spanEnd);
        TagSpan[] existingTags = text.getSpans(spanStart, spanEnd, TagSpan.class);

        boolean isNewTag = true;

        for (TagSpan tag : existingTags) {
            if ((text.getSpanStart(tag) == spanStart) &&
                    (spanEnd == text.getSpanEnd(tag)) &&
                    tagText.equals(tag.getTag())) {
                isNewTag = false;
            }
            else {
                text.removeSpan(tag);
            }
        }

        if (isNewTag) {
            mSpanFactory.put(text, tagText, spanStart, spanEnd);
        }
    }

    /**
     * Scans from the end of the last tag, and a run of non-space characters becomes a tag only
     * once a space follows it. For "cat dog" with no tags, "cat" gets a span from 0 to 3, while
     * "dog" stays plain until a space is typed.
     */
    private void parseTags() {
        Editable text = getText();
        if (!TextUtils.isEmpty(text)) {
            int spanStart = -1;
            for (int i = getEditableStart(); i < text.length(); i++) {
                boolean charIsSpace = text.charAt(i) == ' ';
                if (charIsSpace) {
                    if (spanStart >= 0) {
                        addSpanIfNotExists(text, spanStart, i);
                        spanStart = -1;
                    }
                }
                else {
                    if (spanStart < 0) {
                        spanStart = i;
                    }
                }
            }
        }
    }

    private void onTextChanged(boolean handleInputLimit) {
        if (!mChangingText) {
            mChangingText = true;
            try {
                // Any edit drops the tag selection first.
                selectTag(null);

                // setTags passes false, so loaded tags are parsed even when there are more of them
                // than the limit.
                if (!handleInputLimit || !handleInputLimit()) {
                    removeHashesAndExtraSpaces();
                    parseTags();
                }
            } finally {
                mChangingText = false;
            }
        }
    }

    private boolean handleInputLimit() {
        // Once the count reaches the limit, everything after the last tag is replaced by one
        // space. With a limit of 3 and three tags, typing "x" leaves just " " there. The hash and
        // space cleanup is skipped in that case.
        if ((mTagLimit > 0) && (getTagCount() >= mTagLimit)) {
            if (mOnTagsEditedListener != null) {
                mOnTagsEditedListener.onTagsLimitReached();
            }

            Editable text = getText();

            text.replace(getEditableStart(), text.length(),
                    " ");

            return true;
        }

        return false;
    }

    private void removeHashesAndExtraSpaces() {
        Editable text = getText();

        boolean prevWasSpace = false;
        // Walks backwards so a deletion never shifts characters still to be visited. Every '#'
        // goes, runs of spaces shrink to one, and a leading space is dropped: "##a   b" becomes "a
        // b".
        for (int i = text.length() - 1; i >= 0; i--) {
            switch (text.charAt(i)) {
            case ' ':
                if (prevWasSpace || (i == 0)) {
                    text.replace(i, i + 1, "");
                }
                else {
                    prevWasSpace = true;
                }
                break;
            case '#':
                text.replace(i, i + 1, "");
                break;
            default:
                prevWasSpace = false;
                break;
            }
        }
    }

    public String[] getTags() {
        // Spans are sorted by start, so tags come back in text order.
        TagSpan[] spans = getSortedSpans();

        String[] result = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            result[i] = spans[i].getTag();
        }

        return result;
    }

    public int getTagCount() {
        return getSortedSpans().length;
    }

    public void setTags(String[] tags) {
        StringBuilder sb = new StringBuilder();
        // Each tag is followed by the delimiter, so the last one is a finished word too: {"a","b"}
        // gives "a b ".
        for (String s : tags) {
            sb.append(s)
                    .append(TagConstants.EDITOR_DELIMETER);
        }

        // The watcher skips processing during setText, so the parse below runs only once and
        // without the limit. The watcher still sets the changed flag, which is why the flag is
        // cleared at the end.
        mChangingText = true;
        try {
            setText(sb.toString());
        } finally {
            mChangingText = false;
        }

        onTextChanged(false);
        setSelection(getText().length());
        mHasTextChangedAfterLastInit = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        // On a focused tap, tapping the selected tag deletes it and tapping another tag selects
        // it. With nothing selected and no tag under the tap, both sides are null, so the tap is
        // reported as handled and nothing is removed.
        if (isFocused() && (event.getAction() == MotionEvent.ACTION_UP)) {
            handled = super.onTouchEvent(event);
            int offset = getOffsetForPosition(event.getX(), event.getY());
            TagSpan tag = findTag(offset);
            if (tag == mSelectedTag) {
                removeSelectedTag();
                handled = true;
            }
            else if (selectTag(tag)) {
                handled = true;
            }
        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * The selection is swapped through the factory. The cursor shows only when nothing is selected
     * or the last tag is, since the cursor sits after the last tag. Returns whether a tag is now
     * selected.
     */
    private boolean selectTag(TagSpan span) {
        if (mSelectedTag != span) {
            Editable text = getText();
            mSpanFactory.unselect(text, mSelectedTag);
            mSelectedTag = mSpanFactory.select(text, span);
        }

        setCursorVisible((mSelectedTag == null) || (mSelectedTag == getLastSpan()));

        return mSelectedTag != null;
    }

    private void removeSelectedTag() {
        if (mSelectedTag != null) {
            Editable text = getText();
            int start = text.getSpanStart(mSelectedTag);
            int end = text.getSpanEnd(mSelectedTag);

            // The span is removed and mSelectedTag is cleared before the text is cut, so the
            // watcher run caused by the cut finds nothing to unselect.
            text.removeSpan(mSelectedTag);
            mSelectedTag = null;

            text.replace(start, end, "");
        }
    }

    private TagSpan findTag(int offset) {
        Editable text = getText();

        TagSpan result = null;
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);

            // Both ends are inclusive, so an offset just after a tag's last character still hits
            // it. The first match wins.
            if ((start <= offset) && (offset <= end)) {
                result = span;
                break;
            }
        }

        return result;
    }

    public void setOnTagsChangedListener(OnTagsChangedListener onTagsChangedListener) {
        mOnTagsEditedListener = onTagsChangedListener;
    }

    public int getTagLimit() {
        return mTagLimit;
    }

    public void setTagLimit(int tagLimit) {
        mTagLimit = tagLimit;
    }

    private TagSpan[] getSortedSpans() {
        TagSpan[] result = getText().getSpans(0, getText().length(), TagSpan.class);

        final Spannable spannable = getText();

        Arrays.sort(result, new Comparator<TagSpan>() {

            @Override
            public int compare(TagSpan first, TagSpan second) {
                int firstSpanStart = spannable.getSpanStart(first);
                int secondSpanStart = spannable.getSpanStart(second);

                return (firstSpanStart < secondSpanStart) ? -1
                        : ((firstSpanStart > secondSpanStart) ? 1 : 0);
            }
        });

        return result;
    }

    private TagSpan getLastSpan() {
        TagSpan result = null;
        TagSpan[] sortedSpans = getSortedSpans();
        if ((sortedSpans != null) && (sortedSpans.length > 0)) {
            result = sortedSpans[sortedSpans.length - 1];
        }

        return result;
    }

    /**
     * Offset just past the last tag, or 0 with no tags. Parsing and the limit handling act only
     * from here on.
     */
    private int getEditableStart() {
        TagSpan last = getLastSpan();

        return (last == null) ? 0 : getText().getSpanEnd(last);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        TagSpan lastSpan = getLastSpan();
        Editable text = getText();
        // keep the cursor behind the last tag
        if ((lastSpan != null) && (selStart <= text.getSpanEnd(lastSpan))) {
            // Example: for "cat dog x" with the last tag ending at 7, a selection at 2 moves the
            // cursor to 8, just before "x". The new position is past the tag, so the nested call
            // from setSelection leaves it there.
            int newSelection = Math.min(text.getSpanEnd(lastSpan) + 1, text.length());
            if ((newSelection < text.length()) && (text.charAt(newSelection) == ' ')) {
                newSelection++;
            }

            setSelection(newSelection);
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    public void applyAllTags() {
        // The appended space commits the trailing word through the watcher. Nothing is appended at
        // the limit. A limit of 0 means no limit.
        if ((mTagLimit <= 0) || (getTagCount() < mTagLimit)) {
            getText().append(TagConstants.EDITOR_DELIMETER);
        }
    }

    public boolean hasTextChangedAfterLastInit() {
        return mHasTextChangedAfterLastInit;
    }

    /**
     * Called each time input is cut at the tag limit.
     */
    public interface OnTagsChangedListener {
        void onTagsLimitReached();
    }

}
