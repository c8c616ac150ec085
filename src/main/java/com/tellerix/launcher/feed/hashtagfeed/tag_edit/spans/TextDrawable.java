/*
 * Draws a tag as a filled box: the text inset by one space width at left, then a square slot at
 * the right whose icon appears only when selected. Sizes are fixed once in the constructor from
 * the paint's font metrics; alpha and color filters are unsupported.
 */
package com.tellerix.launcher.feed.hashtagfeed.tag_edit.spans;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable wrapper for TagSpan class:
 * 
 * - allows to easily change tag color on user action
 */
class TextDrawable extends Drawable {

    private final int mHorzOffset;
    private final int mTopOffset;
    private final String mText;
    private final Paint mPaint;
    private final Drawable mDeleteDrawable;
    private final boolean mSelected;

    // Tag background colors
    private static final int COLOR_TAG_NORMAL = 0xFF08C17E;
    private static final int COLOR_TAG_SELECTED = 0xFF439474;

    public TextDrawable(String text, Paint paint, Drawable deleteDrawable, boolean selected) {
        mText = text;
        mPaint = paint;
        mDeleteDrawable = deleteDrawable;
        mSelected = selected;

        Rect textBounds = new Rect();

        mHorzOffset = (int) mPaint.measureText(" ");
        mPaint.getTextBounds(text, 0, text.length(), textBounds);

        Paint.FontMetrics fm = new Paint.FontMetrics();
        mPaint.getFontMetrics(fm);
        
        // With top -20, ascent -16 and bottom 5, top is 4 and width is 5+20+4 = 29, used as both
        // the box height and the delete icon's side.
        int top = -Math.round(fm.top - fm.ascent);
        int width = Math.round(fm.bottom - fm.top + top);
        
        // Baseline sits at -fm.top (20 here), so the tallest glyphs touch the box top.
        mTopOffset = Math.round(-fm.top);

        mDeleteDrawable.setBounds(0, 0, width, width);

        int left = 0;
        // Box width is two space offsets, the measured text width and the square slot, e.g. 2*5 +
        // 60 + 29 = 99.
        int right = left + mHorzOffset * 2 + textBounds.width() + width;
        setBounds(left, 0, right, width);
    }
    
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getBounds());
        canvas.drawColor(mSelected ? COLOR_TAG_SELECTED : COLOR_TAG_NORMAL);
        canvas.restore();
        
        canvas.drawText(mText, mHorzOffset, mTopOffset, mPaint);

        if (mSelected) {
            canvas.save();
            // Moves to the right-end square, whose side equals the bounds height.
            canvas.translate(getBounds().width() - getBounds().height(), 0);
            mDeleteDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    
    public Paint getPaint() {
        return mPaint;
    }
    
    public Drawable getDeleteDrawable() {
        return mDeleteDrawable;
    }
    
}
