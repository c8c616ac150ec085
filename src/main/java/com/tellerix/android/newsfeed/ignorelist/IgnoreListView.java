/*
 * A ListView that reports the rows whose checked state a click actually changed. It does this by
 * comparing each row's state before and after the normal click handling.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class IgnoreListView extends ListView {
    
    public interface OnItemStateCheckListener {
        
        void onItemCheckedStateChanged(int position, boolean checked);
        
    }

    /**
     * Must be set before any click that toggles a row, because it is called without a null check.
     */
    private OnItemStateCheckListener mCheckStateChangeListener; 
    
    public IgnoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IgnoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IgnoreListView(Context context) {
        super(context);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        final boolean beforeChecked = isItemChecked(position);
        // The superclass call is what toggles the checked state in choice mode, so it has to run
        // between the two reads.
        final boolean retval = super.performItemClick(view, position, id);
        final boolean afterChecked = isItemChecked(position);
        if (beforeChecked != afterChecked) {
            mCheckStateChangeListener.onItemCheckedStateChanged(position, afterChecked);
        }
        
        return retval;
    }

    public void setOnCheckStateChangeListener(OnItemStateCheckListener checkListener) {
        mCheckStateChangeListener = checkListener;
    }

}
