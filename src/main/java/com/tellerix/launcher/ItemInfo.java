package com.tellerix.launcher;

import android.content.ContentValues;

/**
 * Something placed on the workspace: its database row, the container and screen it is on, and
 * the cells it spans.
 */
class ItemInfo {

    static final int NO_ID = -1;

    /** The row id in the favorites table, NO_ID until the item is stored. */
    long id = NO_ID;

    int itemType;

    /** The container holding the item; -100 is the desktop (workspace). */
    long container = NO_ID;

    int screen = -1;
    int cellX = -1;
    int cellY = -1;
    int spanX = 1;
    int spanY = 1;

    ItemInfo() {
    }

    /**
     * Copies every field, row id included.
     */
    ItemInfo(ItemInfo info) {
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        screen = info.screen;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
    }

    /**
     * Writes the columns of the favorites row; subclasses add their own.
     */
    void onAddToDatabase(ContentValues values) {
        values.put(LauncherModel.ITEM_TYPE, itemType);
        values.put(LauncherModel.CONTAINER, container);
        values.put(LauncherModel.SCREEN, screen);
        values.put(LauncherModel.CELLX, cellX);
        values.put(LauncherModel.CELLY, cellY);
        values.put(LauncherModel.SPANX, spanX);
        values.put(LauncherModel.SPANY, spanY);
    }
}
