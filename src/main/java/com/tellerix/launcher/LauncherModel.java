package com.tellerix.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The workspace's stored items: the favorites table in launcher.db and, in memory, the panel rows
 * read from it. Panels are the only items this launcher places (item type 1005).
 */
public class LauncherModel {

    static final String TABLE_FAVORITES = "favorites";
    static final String ID = "_id";
    static final String TITLE = "title";
    static final String ITEM_TYPE = "itemType";
    static final String CONTAINER = "container";
    static final String SCREEN = "screen";
    static final String CELLX = "cellX";
    static final String CELLY = "cellY";
    static final String SPANX = "spanX";
    static final String SPANY = "spanY";

    static final int ITEM_TYPE_PANEL = 1005;
    static final long CONTAINER_DESKTOP = -100L;

    private static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;

    /** The panel rows as stored, kept in step with every change made through this class. */
    private static final ArrayList<PanelInfo> sPanelInfos = new ArrayList<PanelInfo>();

    private static DatabaseHelper sHelper;
    private static Context sHelperContext;

    /**
     * One helper per application; a new application (a restarted process) opens its own.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        if (sHelper == null || sHelperContext != app) {
            sHelper = new DatabaseHelper(app);
            sHelperContext = app;
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * Reads the stored panel rows into memory and returns a copy for PanelManager.bindPanels.
     */
    static synchronized ArrayList<PanelInfo> loadPanels(Context context) {
        sPanelInfos.clear();
        Cursor c = getDatabase(context).query(TABLE_FAVORITES,
                new String[] {ID, TITLE, CONTAINER, SCREEN, CELLX, CELLY, SPANX, SPANY},
                ITEM_TYPE + "=?", new String[] {String.valueOf(ITEM_TYPE_PANEL)}, null, null, null);
        try {
            while (c.moveToNext()) {
                PanelInfo p = new PanelInfo();
                p.id = c.getLong(0);
                p.tagName = c.getString(1);
                p.itemType = ITEM_TYPE_PANEL;
                p.container = c.getLong(2);
                p.screen = c.getInt(3);
                p.cellX = c.getInt(4);
                p.cellY = c.getInt(5);
                p.spanX = c.getInt(6);
                p.spanY = c.getInt(7);
                sPanelInfos.add(p);
            }
        } finally {
            c.close();
        }
        return new ArrayList<PanelInfo>(sPanelInfos);
    }

    /**
     * The stored panel with this tag, or null.
     */
    static synchronized PanelInfo getPanelInfos(String tagName) {
        for (PanelInfo p : sPanelInfos) {
            if (p.tagName != null && p.tagName.equals(tagName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Stores the item at the given place and gives it its row id. The table has no observer
     * besides this model, which is updated either way, so notify asks for nothing more.
     */
    static synchronized void addItemToDatabase(Context context, ItemInfo item, long container, int screen,
            int cellX, int cellY, boolean notify) {
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        item.id = getDatabase(context).insert(TABLE_FAVORITES, null, values);
        if (item instanceof PanelInfo) {
            sPanelInfos.add((PanelInfo) item);
        }
    }

    static synchronized void deleteItemFromDatabase(Context context, ItemInfo item) {
        getDatabase(context).delete(TABLE_FAVORITES, ID + "=?", new String[] {String.valueOf(item.id)});
        sPanelInfos.remove(item);
    }

    /**
     * A page was removed at this screen: desktop items on later screens move one screen down.
     */
    static synchronized void decreaseNextScreensItemsValueInDatabase(Context context, int screen) {
        shiftScreens(context, screen, false, -1);
    }

    /**
     * A page is inserted at this screen: desktop items on it and after it move one screen up.
     */
    static synchronized void increaseNextScreensItemsValueInDatabase(Context context, int screen) {
        shiftScreens(context, screen, true, 1);
    }

    private static void shiftScreens(Context context, int screen, boolean inclusive, int delta) {
        getDatabase(context).execSQL("UPDATE " + TABLE_FAVORITES + " SET " + SCREEN + "=" + SCREEN + "+?"
                + " WHERE " + CONTAINER + "=? AND " + SCREEN + (inclusive ? ">=?" : ">?"),
                new Object[] {delta, CONTAINER_DESKTOP, screen});
        for (PanelInfo p : sPanelInfos) {
            if (p.container == CONTAINER_DESKTOP && (inclusive ? p.screen >= screen : p.screen > screen)) {
                p.screen += delta;
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (" + ID + " INTEGER PRIMARY KEY," + TITLE + " TEXT,"
                    + ITEM_TYPE + " INTEGER," + CONTAINER + " INTEGER," + SCREEN + " INTEGER," + CELLX + " INTEGER,"
                    + CELLY + " INTEGER," + SPANX + " INTEGER," + SPANY + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only version.
        }
    }
}
