/*
 * A row view for the ignore list whose checked state lives entirely in its CheckedTextView child
 * with id name. Each Checkable method looks that child up again and forwards the call to it.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.tellerix.fbnewsfeed.R;

/**
 * Simple {@link Checkable} that just delegates to its child {@link CheckedTextView}.
 * 
 */
public class CheckableContactView extends RelativeLayout implements Checkable {

    public CheckableContactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckableContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableContactView(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // The layout inflated into this view must contain a CheckedTextView with id name, or these
        // lookups fail with a null or a cast error.
        CheckedTextView checkbox = (CheckedTextView) findViewById(R.id.name);
        checkbox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        CheckedTextView checkbox = (CheckedTextView) findViewById(R.id.name);
        return checkbox.isChecked();
    }

    @Override
    public void toggle() {
        CheckedTextView checkbox = (CheckedTextView) findViewById(R.id.name);
        checkbox.toggle();
    }
}
