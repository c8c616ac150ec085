package com.tellerix.launcher;

import android.content.ComponentName;

/**
 * Represents an item in the launcher which takes up some space and must be configured in the launcher before it 
 * is added to the home screen.
 */
class PendingAddItemInfo extends ItemInfo{
    /**
     * Names the component this pending item will add.
     */
    ComponentName componentName;
 
}
