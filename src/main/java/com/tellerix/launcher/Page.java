/*
 * Interface for a container whose page children can be counted, fetched by index, located, and
 * removed one by one or all together.
 */
package com.tellerix.launcher;

import android.view.View;

interface Page {

    public int getPageChildCount();

    public View getChildOnPageAt(int index);

    public int indexOfChildOnPage(View v);
    
    public void removeAllViewsOnPage();

    public void removeViewOnPageAt(int index);
    
}
