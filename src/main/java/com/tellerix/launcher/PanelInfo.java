package com.tellerix.launcher;

import android.content.ContentValues;

/**
 * Enables us to update within launcher
 * 
 */
public class PanelInfo extends ItemInfo {

    
    /**
     * Returned by PanelManager.getLocation when no panel info is stored for a tag.
     */
    static int SCREEN_LOCATION_NONE = -1; 
    
    /**
     * A panel's tag for looking up as well as updating.
     */

    String tagName;

    PanelInfo() {
        super();
    }
    
    /**
     * Copy constructor
     */
    PanelInfo(PanelInfo itemInfo) {
        super(itemInfo);
        this.tagName = itemInfo.tagName;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // The tag name is persisted in the title column.
        values.put("title", tagName);
    }
}
