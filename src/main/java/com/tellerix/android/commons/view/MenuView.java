package com.tellerix.android.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * Specialized View that can scroll in or out(to the edge) of the screen.  This View is to be used to function
 * as a scrollable menu of buttons.
 * 
 */
public class MenuView extends EdgeSlidingScrollView {

    /**
     * True only while initMenu inflates the default layout. The addView overrides use it to route
     * children during that window.
     */
    private boolean mInitializing;
    private ImageButton mToggleButton;
    private SpacerView mButtonPanel;
    
    private final int MENU_STATE_CLOSED = 0;
    private final int MENU_STATE_OPENED = 1;
    
    private int mMenuState = MENU_STATE_CLOSED;
    
    public MenuView(Context context) {
        super(context);
        initMenu(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMenu(context);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMenu(context);
    }
    
    /**
     * Inflates the default layout, disables the fading edges, and disables the HorizontalScrollBar
     * @param context
     */
    private void initMenu(Context context) {
        mInitializing = true;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot, so the layout is added through this view's addView overrides
        // while mInitializing is true.
        inflater.inflate(R.layout.com_tellerix_android_commons_view_menuview, this, true);
        
        setFadingEdgeLength(0);
        setHorizontalScrollBarEnabled(false);
        
        // mButtonPanel must be set before mInitializing is cleared, because later addView calls
        // forward children to it.
        mButtonPanel = (SpacerView) findViewById(R.id.button_panel);
        mToggleButton = (ImageButton) findViewById(R.id.toggle_menu_button);
        
        mInitializing = false;
    }
    
    /**
     * Updates scroll position flag 
     *
     * @see com.tellerix.android.commons.view.EdgeSlidingScrollView#onScrollChanged(int, int, int, int)
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only a change between the two states updates the button. For example, with a width of
        // 400, any l below 200 means closed.
        int oldMenuState = mMenuState;
        // a scroll position in the left half of the view means closed, otherwise opened
        if (l < getWidth() / 2) {
            mMenuState = MENU_STATE_CLOSED;
        } else {
            mMenuState = MENU_STATE_OPENED;
        }
        if (oldMenuState != mMenuState) {
            // Image level 0 or 1 selects the closed or opened image of the toggle button's
            // drawable.
            mToggleButton.setImageLevel(mMenuState);
        }
    }

    /**
     * Makes the toggle button fling the menu to the edge
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // The toggle button comes from the inflated layout. onScrollChanged depends on it, so
        // initMenu finds it as well.
        mToggleButton = (ImageButton) findViewById(R.id.toggle_menu_button);

        mToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlingToTheEdge();
            }
        });
    }

    @Override
    public void addView(View child) {
        // Always forwards to the button panel, whatever the initialization state.
        mButtonPanel.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (mInitializing) {
            super.addView(child, index);
        } else {
            mButtonPanel.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mInitializing) {
            super.addView(child, index, params);
        } else {
            mButtonPanel.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (mInitializing) {
            super.addView(child, width, height);
        } else {
            mButtonPanel.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (mInitializing) {
            super.addView(child, params);
        } else {
            mButtonPanel.addView(child, params);
        }
    }
}
