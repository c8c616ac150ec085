/*
 * Builds read-only SQLite queries over the event and user tables and returns the raw cursors,
 * which the caller must close. The two pruning queries first count every event through getEvents
 * and return null unless that count exceeds the limit.
 */
package com.tellerix.android.facebook.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

/**
 * This class provides sql queries for event uri pattern
 *
 */
public class EventQueryHelper {

    /**
     * Pruning threshold: with 800 or fewer events, getOldEvents and getRedundantFutureEvents
     * return null instead of a cursor.
     */
    private static final int MAX_EVENT_COUNT = 800;
    private static final int MAX_DAY = 3;
    private static final int MAX_HOUR = 23;
    private static final int MAX_MIN_OR_SEC = 59;
    /**
     * Bound in order: the first ? takes the end of today, the second the current time, both in
     * seconds.
     */
    private static final String TODAY_EVENTS_WHERE = "start_time<= ? AND end_time >= ? AND rsvp_status = 'attending'";
    private static final String OLD_EVENTS_WHERE = "end_time < ?";
    private static final String EVENT_ID_WHERE = "eid = ?";
    private static final String BIRTHDAY_WHERE = "birthday_date<> '' AND birthday_date is not null AND uid IN (SELECT uid2 FROM friend)";

    public static Cursor getTodayEvents(SQLiteDatabase db){

        // This is the current time rather than midnight, so events that already ended earlier
        // today are excluded.
        String startOfTheDay = String.valueOf(System.currentTimeMillis() / 1000L);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, MAX_HOUR);
        c.set(Calendar.MINUTE, MAX_MIN_OR_SEC);
        c.set(Calendar.SECOND, MAX_MIN_OR_SEC);
        // Setting 23:59:59 and adding one second gives the next midnight in seconds; the leftover
        // milliseconds are dropped by the division. Called at 14:00, this matches events starting
        // before that midnight and ending at or after 14:00.
        String endOfTheDay = String.valueOf( c.getTimeInMillis() / 1000L + 1);

        return db.query("event", new String[]{"eid", "name", "pic", "pic_big", "start_time",
                "end_time", "description", "creator", "rsvp_status"}, TODAY_EVENTS_WHERE,
                new String[]{endOfTheDay, startOfTheDay}, null, null, null);
    }


    public static Cursor getEventCreator(SQLiteDatabase db){

        // Grouping by creator yields one row per distinct creator.
        return db.query("event", new String[]{"creator"}, null, null, "creator", null, null);
    }


    public static Cursor getOldEvents(SQLiteDatabase db){

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -MAX_DAY);

        // Cutoff is three days before now, in seconds, so only events that ended before then
        // qualify.
        String dateBefore = String.valueOf( cal.getTimeInMillis() / 1000L + 1);

        Cursor c = getEvents(db);
        int count = c.getCount();
        c.close();

        // The limit equals the total count, so it never drops matching rows; the newest-ending old
        // events come first.
        return c != null && count > MAX_EVENT_COUNT
                ? db.query("event", new String[]{"eid"}, OLD_EVENTS_WHERE,
                new String[]{dateBefore}, null, null, "end_time" +" DESC", String.valueOf(count)) : null;
    }

    public static Cursor getRedundantFutureEvents(SQLiteDatabase db){

        Cursor c = getEvents(db);
        int count = c.getCount();
        c.close();

        // No where clause, so every event's eid is returned, latest start time first.
        return c != null && count > MAX_EVENT_COUNT
                ? db.query("event", new String[]{"eid"}, null,
                null, null, null, "start_time" +" DESC", String.valueOf(count)) : null;
    }

    public static Cursor getEvents(SQLiteDatabase db){

        // Sorted by name; the pruning methods use it only for its row count.
        return db.query("event", new String[] { "eid", "name",
                "tagline", "pic", "pic_small",
                "pic_big", "start_time",
                "end_time", "description",
                "creator", "location",
                "privacy", "venue",
                "rsvp_status" }, null, null, null, null,
                "name");
    }


    public static Cursor getEvent(SQLiteDatabase db, Long id){

        return db.query("event", new String[] { "eid", "name",
                "tagline", "pic", "pic_small",
                "pic_big", "start_time",
                "end_time", "description",
                "creator", "location",
                "privacy", "venue",
                "rsvp_status" }, EVENT_ID_WHERE, new String[] { id.toString() }, null, null, null);
    }

    public static Cursor getBirthdays(SQLiteDatabase db){

        return db.query("user",
                new String[] { "uid",
                        "name",
                        "first_name",
                        "last_name",
                        "birthday_date" }, BIRTHDAY_WHERE, null, null, null,
                "last_name" + " ASC");
    }

    public static Cursor getMaxEventUpdateTime(SQLiteDatabase db){

        // Descending order with limit 1 leaves just the newest update_time, or an empty cursor
        // when no events exist.
        return db.query("event", new String[] { "update_time"  }, null, null,
                null, null, "update_time" + " DESC", "1");

    }

    public static Cursor getEventsByIDs(SQLiteDatabase db, String eidSelection) {

        if (eidSelection != null) {
            // The selection is inserted verbatim, so it must be a comma-separated list such as
            // "1,2,3", giving "eid IN (1,2,3)".
            String where = "eid" + " IN (" +  eidSelection+")";
            return db.query("event",
                    new String[] { "eid", "pic", "pic_big", "pic_small" },
                    where, null, null, null, null);
        } else {
            return null;
        }
    }



}
