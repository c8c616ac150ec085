/*
 * Defines the string constants, limits and enums shared across the program: intent actions and
 * extras, account types, relative URI paths, query parameter names, bit flags and network codes.
 * The nested Tables class describes the SQLite schema through annotations. Each public nested
 * class marked @Table names a table, and each of its public static String fields marked
 * @TableColumn names a column with its type and constraints. When Tables is first used, a static
 * initializer scans these classes by reflection and caches each table's name and column set, which
 * the lookup helpers then read. getCreateStatments and getAdditionalCreateStatments build SQL from
 * the same annotations, and fillConentVaules copies a cursor row into ContentValues by column
 * name.
 */
package com.tellerix.android.facebook.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INQFacebookContract {
    /**
     * As a compile-time false constant, any if (DEBUG) block may be dropped by the compiler, so
     * debug-only code costs nothing unless this value is changed and callers are recompiled.
     */
    public static final boolean DEBUG = false;

    public static final String PEOPLE_EXTRA_USER_ID = "com.tellerix.android.facebook.apps.people.EXTRA_USER_ID";

    /**
     * Intent actions are matched by exact string equality, so each value here must stay identical
     * to every filter or receiver that declares the same action.
     */
    public static final String CLEAN_NEWSFEED_ACTION = "com.tellerix.android.facebook.syncadapter.CLEAN_NEWS_FEED";
    public static final String UPDATE_NEWSFEED_ACTION = "com.tellerix.android.facebook.syncadapter.UPDATE_NEWS_FEED";
    public static final String START_NEWSFEED_SYNC = "com.tellerix.android.facebook.syncadapter.START_NEWSFEED_SYNC";
    public static final String STOP_NEWSFEED_SYNC = "com.tellerix.android.facebook.syncadapter.STOP_NEWSFEED_SYNC";
    public static final String SYNC_FRIENDS_IDENTITIES_ACTION = "com.tellerix.android.facebook.syncadapter.SYNC_FRIENDS_IDENTITIES_ACTION";
    public static final String SYNC_FRIENDS_IDENTITIES_COMPLETED = "com.tellerix.android.facebook.syncadapter.SYNC_FRIENDS_IDENTITIES_COMPLETED";
    /**
     * Unlike the action strings, this extra key has no package prefix. Extras are scoped to the
     * Intent that carries them, so it cannot clash with the action names.
     */
    public static final String SYNC_NEWS_FEED_SERVICE_EXTRA_AUTHTOKEN = "authtoken";

    public static final String COMMENT_POST_ACTION = "com.tellerix.android.facebook.action.COMMENT_POST";

    public static final String INTENT_NEWSFEED_SYNC_NOTIFICATION = "com.tellerix.android.facebook.action.FB_NEWSFEED_SYNC";
    public static final String INTENT_NEWSFEED_SYNC_NOTIFICATION_TRIGGER_EXTRA = "inq_nf_trigger_extra";
    public static final String INTENT_NEWSFEED_SYNC_NOTIFICATION_RESULT_EXTRA = "inq_nf_result_extra";
    public static final String INTENT_USER_INFO_UPDATED = "inq_user_info_updated";
    public static final String INTENT_EVENTS_UPDATED = "inq_events_updated";

    public static final String INTENT_SOCIAL_ACCOUNT_ACTION_EXTRA = "inq_social_account_changed_action_extra";
    public static final String INTENT_SOCIAL_ACCOUNT_ACCOUNTS_EXTRA = "inq_social_account_changed_modifications_extra";
    public static final String INTENT_SOCIAL_ACCOUNT_ACTION_ADDED = "inq_social_account_added";
    public static final String INTENT_SOCIAL_ACCOUNT_ACTION_REMOVED = "inq_social_account_removed";
    public static final String INTENT_SOCIAL_ACCOUNT_CHANGED = "inq_social_account_changed";

    public static final String INTENT_INQ_FACEBOOK_ACCOUNT_CREATED = "inq_facebook_account_created";

    /* WIDGET FILES */
    public static final String WIDGET_PEOPLE_SERVICE_NAME = "com.tellerix.inqfb.widgets.PeopleWidget$WidgetService";
    /**
     * The '$' separates a nested class from its outer class in Java binary names, which is the
     * form that ComponentName and Class.forName expect. The package in WIDGET_PACKAGE_NAME is
     * paired with these class names separately, so the two need not share a prefix.
     */
    public static final String WIDGET_NEWSFEED_SERVICE_NAME = "com.tellerix.inqfb.widgets.NewsFeedWidget$WidgetService";
    public static final String WIDGET_PACKAGE_NAME = "com.tellerix.suite.b";

    public static final String SCHEME = "content";
    public static final String AUTHORITY = "com.tellerix.android.facebook.provider";
    public static final String TWITTER_ACCOUNT_TYPE = "com.tellerix.android.social.twitter";
    /**
     * A derived value, e.g. "com.tellerix.android.social.twitter.auth_token". Changing
     * TWITTER_ACCOUNT_TYPE changes both token types.
     */
    public static final String TWITTER_AUTHTOKEN_TYPE = TWITTER_ACCOUNT_TYPE + ".auth_token";
    public static final String TWITTER_SECRETTOKEN_TYPE = TWITTER_ACCOUNT_TYPE + ".secret_token";

    public static final String FACEBOOK_ACCOUNT_TYPE = "com.tellerix.android.facebook";
    /**
     * Facebook's token type is the account type string itself, unlike the Twitter token types,
     * which add a suffix. Changing FACEBOOK_ACCOUNT_TYPE therefore changes
     * FACEBOOK_AUTHTOKEN_TYPE, ACCOUNT_TYPE, AUTHTOKEN_TYPE and the "FB" entry in
     * NETWORKS_ACCOUNTS together.
     */
    public static final String FACEBOOK_AUTHTOKEN_TYPE = FACEBOOK_ACCOUNT_TYPE;

    /**
     * A separate account type from FACEBOOK_ACCOUNT_TYPE. It has no network code in
     * NETWORKS_ACCOUNTS, so a lookup by code never returns it.
     */
    public static final String FB_ACCOUNT_TYPE = "com.facebook.auth.login";

    public static final String FOURSQUARE_ACCOUNT_TYPE = "com.tellerix.android.foursquare";
    public static final String FOURSQUARE_AUTHTOKEN_TYPE = FOURSQUARE_ACCOUNT_TYPE;

    public static final String ACCOUNT_NAME = "Facebook for SO.HO";
    public static final String ACCOUNT_TYPE = FACEBOOK_ACCOUNT_TYPE;
    public static final String AUTHTOKEN_TYPE = FACEBOOK_AUTHTOKEN_TYPE;

    /**
     * The path constants from here on carry no scheme or authority, and only some end in '/'.
     * Appending an id to "currentuser/" gives "currentuser/<id>", but appending one to
     * "users/unused" runs straight into the last segment. Check the trailing slash before
     * concatenating.
     */
    public static final String CURRENTUSER_CONTENT_URI = "currentuser/";
    public static final String SETTINGS_CONTENT_URI = "settings/";

    public static final String IDENTITY_URI = "identity/";

    public static final String COMMENT_URI = "comment/";

    public static final String LOGOUT_AND_CLEAN_URI = "logout/";

    public static final String USERS_CONTENT_URI = "users/";
    /**
     * Both sub-paths begin with USERS_CONTENT_URI's "users/". Any matcher that tests paths with
     * startsWith must try the longer paths first, or "users/unused" will be taken for "users/".
     */
    public static final String USERS_UNUSED_CONTENT_URI = "users/unused";
    public static final String USERS_EXISTING_CONTENT_URI = "users/existing";
    public static final String FRIENDS_CONTENT_URI = "users/friends";

    public static final String TOP_FRIENDS_CONTENT_URI = "friends/top/";
    public static final String CURRENT_FAVORITE_FRIENDS_IDS_CONTENT_URI = "friends/favorite/";
    public static final String OLD_FAVORITE_FRIENDS_IDS_CONTENT_URI = "friends/favorite/old";
    public static final String LATEST_UPDATED_FRIENDS_CONTENT_URI = "friends/latest_updated";
    public static final String FRIEND_CONTENT_URI = "friend/";

    public static final String BIRTHDAYS_CONTENT_URI = "birthdays/";

    public static final String LATEST_POST_CONTENT_URI = "post/latest";
    public static final String ALL_LATEST_POST_CONTENT_URI = "post/latest/all";
    /**
     * "post/latest/old/" and "post/latest/all" both begin with "post/latest", so the same ordering
     * concern applies when matching these by prefix.
     */
    public static final String OLD_POSTS_CONTENT_URI = "post/latest/old/";

    public static final String IGNORE_LIST_URI = "ignore_list/";

    public static final String ALBUMS_CONTENT_URI = "albums/";
    /**
     * ALBUMS_COVER_PIC_URI extends ALBUMS_CONTENT_URI, so "albums/pics/" also starts with
     * "albums/".
     */
    public static final String ALBUMS_COVER_PIC_URI = "albums/pics/";

    /**
     * This is the same string as LATEST_POST_CONTENT_URI, "post/latest". A matcher comparing
     * strings cannot tell the two constants apart, and both resolve to the same target.
     */
    public static final String LATEST_POSTS_CONTENT_URI = "post/latest";
    public static final String LATEST_POSTS_UPDATED_TIME_CONTENT_URI = "post/latest/updated_time/";

    public static final String NOT_EXISTING_POSTS_CONTENT_URI = "posts/not_existing/";

    public static final String MEDIA_CONTENT_URI = "media/";
    public static final String MEDIA_UNUSED_CONTENT_URI = "media/unused/";
    public static final String MEDIA_FOR_POST_CONTENT_URI = "media/post/";
    public static final String NEWSFEED_PAGE_CONTENT_URI = "newsfeed/post/";

    public static final String NEWSFEED_CONTENT_URI = "newsfeed/";
    public static final String NEWSFEED_UNUSED_CONTENT_URI = "newsfeed/unused";

    public static final String EVENTS_MAX_UPDATE_TIME_URI = "events/max_update_time";
    public static final String EVENTS_CONTENT_URI = "events/";
    public static final String EVENTS_REDUNDANT_CONTENT_URI = "events/old";
    public static final String EVENTS_BY_LIST_OF_ID = "events/ids";

    public static final String UPDATE_POST_CONTENT_URI = "post/update/";
    public static final String UPDATE_EVENT_RSVP_CONTENT_URI = "event/rsvp";

    public static final String PLAIN_QUERY_URI = "plain_query";

    // Downloader
    public static final String DOWNLOADER_URI = "downloader/";
    /**
     * Every downloader path is built by concatenation on DOWNLOADER_URI. For example, this one is
     * "downloader/download/start/", and DOWNLOADER_CLEAN_EXPIRED_URI becomes "downloader/clean/" +
     * "expired" = "downloader/clean/expired". Renaming the base moves all of them at once.
     */
    public static final String DOWNLOADER_DOWNLOAD_START_URI = DOWNLOADER_URI + "download/start/";
    public static final String DOWNLOADER_DOWNLOAD_SCHEDULE_URI = DOWNLOADER_URI + "download/schedule/";
    public static final String DOWNLOADER_DELETE_URI = DOWNLOADER_URI + "delete/";
    public static final String DOWNLOADER_STATUS_URI = DOWNLOADER_URI + "status/";
    public static final String DOWNLOADER_CLEAN_URI = DOWNLOADER_URI + "clean/";
    public static final String DOWNLOADER_CLEAN_EXPIRED_URI = DOWNLOADER_CLEAN_URI + "expired";
    public static final String DOWNLOADER_CANCEL_URI = DOWNLOADER_URI + "cancel/";

    public static final String FILES_URI = "files/";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);
    /**
     * This URI names a different authority from AUTHORITY, so it resolves to another content
     * provider, not to a path under CONTENT_URI.
     */
    public static final Uri FACEBOOK_MEDIA_FEED_CONTENT_URI = Uri.parse("content://com.tellerix.android.soho.media_feed.facebook");

    public static final String NEWSFEED_PIC = "newsfeed/pic/";
    /**
     * The user and event picture paths differ only in their last size segment: medium, big, square
     * or small for users, and medium or big for events.
     */
    public static final String USER_PIC_URI = "user/pic/medium/";
    public static final String USER_PIC_BIG_URI = "user/pic/big/";
    public static final String USER_PIC_SQUARE_URI = "user/pic/square/";
    public static final String USER_PIC_SMALL_URI = "user/pic/small/";
    public static final String EVENT_PIC = "event/pic/medium/";
    public static final String EVENT_PIC_BIG = "event/pic/big/";

    public static final String SOCIAL_URI = "social/";
    /**
     * Each social path is SOCIAL_URI plus a suffix. For example, this one resolves to
     * "social/friends/" and SOCIAL_FRIENDS_FROM_USERS_CONTENT_URI to "social/users/friends/",
     * which also begins with SOCIAL_USERS_CONTENT_URI's "social/users/".
     */
    public static final String SOCIAL_FRIENDS_CONTENT_URI = SOCIAL_URI + "friends/";
    public static final String SOCIAL_FAVORITE_USERS_IDS_CONTENT_URI = SOCIAL_URI + "friends_users_ids/";
    public static final String SOCIAL_FAVORITE_CONTACTS_IDS_CONTENT_URI = SOCIAL_URI + "friends_contacts_ids/";
    public static final String SOCIAL_FRIENDS_FROM_USERS_CONTENT_URI = SOCIAL_URI + "users/friends/";
    public static final String SOCIAL_USERS_CONTENT_URI = SOCIAL_URI + "users/";
    public static final String SOCIAL_POSTS_CONTENT_URI = SOCIAL_URI + "posts/";
    public static final String SOCIAL_POSTS_MEDIA_CONTENT_URI = SOCIAL_URI + "media/";
    public static final String SOCIAL_CONTACTS_CONTENT_URI = SOCIAL_URI + "contacts/";
    public static final String SOCIAL_CURRENTUSER_CONTENT_URI = SOCIAL_URI + "currentuser/";

    public static final String OPERATION_LOG_CONTENT_URI = "operation/";

    /**
     * These are query parameter names, such as those passed to Uri.Builder.appendQueryParameter
     * and read back with Uri.getQueryParameter. Lookup is case-sensitive, so "contactID" and
     * "contactid" are different parameters.
     */
    public static final String SOCIAL_CONTACT_PARAM_OP = "op";
    public static final String SOCIAL_CONTACT_PARAM_CONTACT_ID = "contactID";
    public static final String SOCIAL_CONTACT_PARAM_UPDATE_FLAG = "updateFlag";
    public static final String SOCIAL_CONTACT_PARAM_NTYPE = "ntype";
    public static final String SOCIAL_CONTACT_PARAM_UID = "uid";
    public static final String SOCIAL_CONTACT_PARAM_POST_ID = "postId";
    public static final String SOCIAL_CONTACT_PARAM_MASTER_CONTACT = "masterContact";

    /**
     * The two-letter network codes serve as keys of NETWORKS_ACCOUNTS and NETWORK_PREFERENCE. The
     * "FB" code also appears as a separate SQL literal, 'FB', in several column defaults below.
     * Changing NETWORK_TYPE_FACEBOOK does not change those defaults.
     */
    public static final String NETWORK_TYPE_FACEBOOK = "FB";
    public static final String NETWORK_TYPE_TWITTER = "TW";
    public static final String NETWORK_TYPE_FOURSQUARE = "FS";

    /**
     * Maps a network code to its account type. For example, get("TW") returns
     * TWITTER_ACCOUNT_TYPE, and an unknown code returns null. The map is filled by the static
     * block below, which runs after this initializer because static initializers execute in
     * textual order.
     */
    public static final Map<String, String> NETWORKS_ACCOUNTS = new HashMap<String, String>();

    static {
        NETWORKS_ACCOUNTS.put(NETWORK_TYPE_FACEBOOK, FACEBOOK_ACCOUNT_TYPE);
        NETWORKS_ACCOUNTS.put(NETWORK_TYPE_FOURSQUARE, FOURSQUARE_ACCOUNT_TYPE);
        NETWORKS_ACCOUNTS.put(NETWORK_TYPE_TWITTER, TWITTER_ACCOUNT_TYPE);
    }

    /**
     * The refresh action and user-triggered extra below are all built from this category string.
     * Changing it renames all three.
     */
    public static final String WIDGET_CATEGORY = "com.tellerix.inqfb.widgets";
    /**
     * Resolves to "com.tellerix.inqfb.widgets.REFRESH".
     */
    public static final String WIDGET_REFRESH_ACTION = WIDGET_CATEGORY + ".REFRESH";
    /**
     * Resolves to "com.tellerix.inqfb.widgets.REFRESH_FORCED". This is a distinct action from
     * WIDGET_REFRESH_ACTION, so a filter for one does not match the other.
     */
    public static final String WIDGET_FORCED_REFRESH_ACTION = WIDGET_CATEGORY + ".REFRESH_FORCED";
    public static final String WIDGET_EXTRA_USER_TRIGGERED = WIDGET_CATEGORY + ".EXTRA_USER_TRIGGERED";

    /**
     * Holds a numeric rank per network code: "FB" 100, "TW" 50, "FS" 0. Callers can compare these
     * values. A code missing from the map returns null, and unboxing that null to int throws a
     * NullPointerException.
     */
    public static final Map<String, Integer> NETWORK_PREFERENCE = new HashMap<String, Integer>();

    static {
        NETWORK_PREFERENCE.put(NETWORK_TYPE_FACEBOOK, 100);
        NETWORK_PREFERENCE.put(NETWORK_TYPE_TWITTER, 50);
        NETWORK_PREFERENCE.put(NETWORK_TYPE_FOURSQUARE, 0);
    }

    /**
     * This limit is not final, so other classes read its current value at run time. The public
     * static final constants in this class are instead compiled into their callers, and changing
     * one requires recompiling them.
     */
    public static int LIMIT_POSTS = 20;
    public static final int LIMIT_PREFETCHED_COMMENTS_PER_POST = 10;

    /**
     * NEWSFEED_DB_RECORDS_LIMIT is also non-final, so it is read at run time and is not inlined
     * into callers.
     */
    public static int NEWSFEED_DB_RECORDS_LIMIT = 200;

    /**
     * These are bit flags (1, 2, 4, 8) meant to be combined with | and tested with &. For example,
     * DATA_FORCE_REFRESH | DATA_DB_ONLY is 5, and (5 & DATA_NO_CACHE) != 0 is false. In Java, | on
     * shorts yields an int, so storing the result in a short needs a cast.
     */
    public static short DATA_NO_FLAGS = 0;
    public static short DATA_FORCE_REFRESH = 1 << 0;
    public static short DATA_NO_CACHE = 1 << 1;
    public static short DATA_DB_ONLY = 1 << 2;
    public static short DATA_CACHE_OK = 1 << 3;

    /**
     * A negative size can never be a real row count, so -1 works as a sentinel meaning no limit.
     * Code must check for it before using the value as a count.
     */
    public static final int UNLIMITED_QUERY_SIZE = -1;

    public static final int DB_VERSION = 99;

    /**
     * Each enum constant's ordinal() and compareTo follow declaration order. Inserting or
     * reordering constants changes these values for anything that stores or compares them.
     */
    public enum NewsfeedSyncTrigger {
        AUTO, MANUAL, MANUAL_OLDER_POSTS, INITIAL
    }

    public enum NewsfeedSyncResult {
        SUCCESS, CONNECTION_FAIL, AUTH_FAIL
    }

    /**
     * This enum separates a missing network from an error during a network operation. It is an
     * independent type from NewsfeedSyncResult, so code translating between the two must map each
     * constant explicitly.
     */
    public enum NewsfeedNetworkOperation {

        NEWSFEED_NETWORK_OPERATION_SUCCESS,

        NEWSFEED_NETWORK_OPERATION_FAILED,
        /**
         * No network detected like device is in airplane mode or is out of
         * coverage area.
         */
        NEWSFEED_NO_NETWORK,
        /**
         * Error during network operation like time out or Facebook error message.
         */
        NEWSFEED_ERROR,

        NEWSFEED_AUTH_FAILED
    }

    /**
     * Each constant has a short string form: MERGE is "merge", SPLIT is "split", SET_MAIN is
     * "setMain" and UPDATE is "setUpdate". fromString and toString convert in both directions, and
     * these forms differ from the constant names that name() and valueOf use.
     */
    public enum SocialContactOperation {
        SOCIAL_CONTACT_OP_MERGE, SOCIAL_CONTACT_OP_SPLIT, SOCIAL_CONTACT_OP_SET_MAIN, SOCIAL_CONTACT_OP_UPDATE;

        /**
         * The match is exact and case-sensitive, so "Merge" or "set_main" throw. A null src
         * matches no branch, because "merge".equals(null) is false, and throws
         * IllegalArgumentException with the message "invalid value: null". Use this method, not
         * valueOf, to parse the short forms.
         */
        public static SocialContactOperation fromString(String src) {
            SocialContactOperation operation;

            if ("merge".equals(src)) {
                operation = SOCIAL_CONTACT_OP_MERGE;

            } else if ("split".equals(src)) {
                operation = SOCIAL_CONTACT_OP_SPLIT;

            } else if ("setMain".equals(src)) {
                operation = SOCIAL_CONTACT_OP_SET_MAIN;

            } else if ("setUpdate".equals(src)) {
                operation = SOCIAL_CONTACT_OP_UPDATE;

            } else {
                throw new IllegalArgumentException("invalid value: " + src);
            }

            return operation;
        }

        @Override
        public String toString() {
            // toString returns the short form that fromString accepts, so
            // fromString(op.toString()) == op for every constant. The default branch's "" is
            // reached only by a constant without a case, and fromString would reject that string.
            String name;

            switch (this) {
            case SOCIAL_CONTACT_OP_MERGE:
                name = "merge";
                break;

            case SOCIAL_CONTACT_OP_SPLIT:
                name = "split";
                break;

            case SOCIAL_CONTACT_OP_SET_MAIN:
                name = "setMain";
                break;

            case SOCIAL_CONTACT_OP_UPDATE:
                name = "setUpdate";
                break;

            default:
                name = "";
                break;
            }

            return name;
        }

    }

    /**
     * Acts as a schema registry. Its static maps are filled once, on first use of the class, and
     * the accessors below only read them.
     */
    public static final class Tables {
        /**
         * These maps are declared before the static block. Because static initializers run in
         * textual order, the maps already exist when the block fills them; declared after it, they
         * would still be null there.
         */
        private static final HashMap<Class<? extends AbstractTable>, HashSet<String>> tableFields = new HashMap<Class<? extends AbstractTable>, HashSet<String>>();
        private static final HashMap<Class<? extends AbstractTable>, String> tableNames = new HashMap<Class<? extends AbstractTable>, String>();

        // Collects table names and annotated column names of all nested table classes
        static {
            // getClasses returns only public member classes, so the non-public annotation types
            // are never scanned. AbstractTable is returned but skipped because it has no @Table.
            // Classes nested one level deeper, such as UserTable.Location, are not members of
            // Tables and are never reached.
            for (Class table : Tables.class.getClasses()) {
                Table tableNameAnnotation = (Table) table.getAnnotation(Table.class);
                if (tableNameAnnotation != null) {
                    tableNames.put(table, tableNameAnnotation.name());
                    HashSet<String> fields = new HashSet<String>();
                    // getFields includes inherited public fields, so each table's set contains
                    // AbstractTable._ID as "_id". Fields without @TableColumn, such as TABLE_NAME,
                    // ContactTable.CONTACT_ID and StreamTable.ACTOR_NAME, are left out. Because
                    // the set is a HashSet, a repeated name is stored once.
                    for (Field f : table.getFields()) {
                        String fieldValue = getFieldValue(f);
                        if (fieldValue != null) {
                            TableColumn tableColumnAnnotation = f.getAnnotation(TableColumn.class);
                            if (tableColumnAnnotation != null) {
                                fields.add(fieldValue);
                            }
                        }
                    }
                    // The set is stored even when it is empty, so every class with @Table gets an
                    // entry in both maps.
                    tableFields.put(table, fields);
                }
            }
        }

        /**
         * Returns the value of a static field as a string, or null if it can't be read.
         */
        private static final String getFieldValue(Field f) {
            // Passing null to Field.get reads a static field. Any exception, including the
            // NullPointerException from calling toString on a null value, is swallowed and the
            // method returns null, so such a field is skipped rather than failing the whole scan.
            String value = null;
            try {
                value = f.get(null).toString();
            } catch (Exception e) {
            }
            return value;
        }

        /**
         * Returns the map's live key view, not a copy. Removing a class from this set also removes
         * it from tableNames.
         */
        public static final Set<Class<? extends AbstractTable>> getTables() {
            return tableNames.keySet();
        }

        public static final String getTableName(Class<? extends AbstractTable> c) {
            return tableNames.get(c);
        }

        public static final Set<String> getTableColumns(Class<? extends AbstractTable> c) {
            return tableFields.get(c);
        }

        /**
         * The class must be registered, or size() is called on null. When toArray receives an
         * array of exactly the set's size, it fills and returns that same array. The element order
         * follows HashSet iteration, which is not declaration order.
         */
        public static final String[] getTableColumnsArray(Class<? extends AbstractTable> c) {
            Set<String> columns = getTableColumns(c);
            String[] columnsArray;
            if (columns.size() == 0) {
                columnsArray = new String[0];
            } else {
                String[] result = new String[columns.size()];
                columnsArray = columns.toArray(result);
            }
            return columnsArray;
        }

        public static final List<String> getCreateStatments(Class<? extends AbstractTable> c) {
            Table tableNameAnnotation = c.getAnnotation(Table.class);
            List<String> createStatments = new ArrayList<String>();
            List<String> indexStatments = new ArrayList<String>();
            if (tableNameAnnotation == null) {
                throw new IllegalArgumentException("No 'name' annotation for table: " + c.getSimpleName());
            }
            StringBuilder builder = new StringBuilder();
            String tableName = tableNameAnnotation.name();
            builder.append("CREATE TABLE ");
            builder.append(tableName);
            builder.append(" (");
            // getFields gives no particular order, so the column order in the created table may
            // differ from declaration order. The inherited _ID always contributes "_id  INTEGER
            // PRIMARY KEY". For SettingsTable, a possible result is "CREATE TABLE settings (_id
            // INTEGER PRIMARY KEY, key  TEXT UNIQUE, value  TEXT);".
            for (Field f : c.getFields()) {
                f.setAccessible(true);
                String fieldValue = getFieldValue(f);
                if (fieldValue != null) {
                    TableColumn tableColumnAnnotation = f.getAnnotation(TableColumn.class);
                    if (tableColumnAnnotation != null) {
                        builder.append(fieldValue);
                        builder.append(" ");
                        // Any type other than INTEGER and BLOB becomes TEXT, so a new Types
                        // constant would be emitted as TEXT until a branch is added here.
                        if (tableColumnAnnotation.type() == TableColumn.Types.INTEGER) {
                            builder.append(" INTEGER");
                        } else if (tableColumnAnnotation.type() == TableColumn.Types.BLOB) {
                            builder.append(" BLOB");
                        } else {
                            builder.append(" TEXT");
                        }
                        // A primary key emits no NOT NULL or UNIQUE, even if the annotation sets
                        // isNotNull or isUnique.
                        if (tableColumnAnnotation.isPrimary()) {
                            builder.append(" PRIMARY KEY");
                        } else {
                            if (tableColumnAnnotation.isNotNull()) {
                                builder.append(" NOT NULL");
                            }
                            if (tableColumnAnnotation.isUnique()) {
                                builder.append(" UNIQUE");
                            }
                        }
                        // The default is appended verbatim, so text defaults must include their
                        // SQL quotes. defaultValue "'FB'" gives DEFAULT 'FB', and "-1" gives
                        // DEFAULT -1.
                        if (tableColumnAnnotation.hasDefaultValue()) {
                            builder.append(" DEFAULT ");
                            builder.append(tableColumnAnnotation.defaultValue());
                        }
                        if (tableColumnAnnotation.isIndex()) {
                            // Index names take the form idx_<column>_<table>. For example,
                            // DownloaderTable.URL gives "CREATE INDEX idx_url_downloads ON
                            // downloads(url);". Column names are unique within a table, so these
                            // names do not collide within one table.
                            indexStatments.add("CREATE INDEX idx_" + fieldValue + "_" + tableName + " ON " + tableName
                                    + "(" + fieldValue + ");");
                        }
                        builder.append(", ");
                    }
                }
            }
            // drop the trailing ", "
            builder.setLength(builder.length() - 2);
            // Every class passed here extends AbstractTable and inherits the annotated _ID, so at
            // least one column has already appended ", ". The trim above therefore always removes
            // a separator, never part of "(".
            builder.append(");");
            createStatments.add(builder.toString());
            createStatments.addAll(indexStatments);
            return createStatments;
        }

        /**
         * Returns the table's extra SQL in declared order, or an empty list when none is declared.
         * These statements refer to the table by name, so they must run after the statements from
         * getCreateStatments.
         */
        public static final List<String> getAdditionalCreateStatments(Class<? extends AbstractTable> c) {
            Table tableNameAnnotation = c.getAnnotation(Table.class);
            List<String> additionalStatments = new ArrayList<String>();
            if (tableNameAnnotation == null) {
                throw new IllegalArgumentException("No 'name' annotation for table: " + c.getSimpleName());
            }
            for (int i = 0; i < tableNameAnnotation.additionalCreateStatements().length; i++) {
                additionalStatments.add(tableNameAnnotation.additionalCreateStatements()[i]);
            }
            return additionalStatments;
        }

        /**
         * Joins the column set with commas and no trailing comma, because a comma is added only
         * when another name follows. For LastUpdateTable, a result might be "_id,name,time" in
         * some order. The class must be registered, or iterator() is called on null.
         */
        public static final String getFullSelectionList(Class<? extends AbstractTable> c) {
            StringBuilder selection = new StringBuilder();
            Iterator<String> it = tableFields.get(c).iterator();
            while (it.hasNext()) {
                selection.append(it.next());
                if (it.hasNext()) {
                    selection.append(",");
                }
            }
            return selection.toString();
        }

        /**
         * Clears values first, so a single ContentValues can be reused row after row with nothing
         * left over from the previous row. A column missing from the cursor has index -1 and is
         * skipped. Every other value is stored as a String whatever the declared type, and an SQL
         * NULL is stored as null, not as the text "null".
         */
        public static void fillConentVaules(ContentValues values, Iterator<String> columns, Cursor cursor) {
            values.clear();
            while (columns.hasNext()) {
                String streamTableColumn = columns.next();
                int streamTableColIndex = cursor.getColumnIndex(streamTableColumn);
                if (streamTableColIndex != -1) {
                    values.put(streamTableColumn,
                            cursor.isNull(streamTableColIndex) ? null : cursor.getString(streamTableColIndex));
                }
            }
        }

        /**
         * Every table descriptor extends this class. It contributes the inherited _ID column that
         * each registered table receives as its primary key.
         */
        public static abstract class AbstractTable {
            /**
             * BaseColumns._ID is "_id". In SQLite, an INTEGER PRIMARY KEY column becomes an alias
             * for the rowid, so inserts that leave it out get an automatically assigned value.
             */
            @TableColumn(isPrimary = true, type = TableColumn.Types.INTEGER)
            public static final String _ID = BaseColumns._ID;
        }

        /**
         * Runtime retention is required, because the registry and getCreateStatments read this
         * annotation by reflection. With shorter retention, getAnnotation would return null: the
         * registry would skip every table, and getCreateStatments would throw.
         */
        @Retention(RetentionPolicy.RUNTIME)
        protected @interface Table {
            String name();

            /**
             * Each string is returned as one complete SQL statement by
             * getAdditionalCreateStatments. It can express multi-column indexes, which the
             * per-column isIndex flag cannot.
             */
            String[] additionalCreateStatements() default {};
        }

        /**
         * This annotation also needs runtime retention. Without it, no field would be recognized
         * as a column, and every column set would be empty.
         */
        @Retention(RetentionPolicy.RUNTIME)
        protected @interface TableColumn {
            public enum Types {
                INTEGER, TEXT, BLOB
            }

            Types type();

            /**
             * defaultValue is ignored unless hasDefaultValue is true, so the empty-string default
             * never produces a DEFAULT clause.
             */
            boolean hasDefaultValue() default false;

            String defaultValue() default "";

            /**
             * isIndex adds a separate CREATE INDEX statement, independent of isUnique. A column
             * marked with both therefore gets a UNIQUE constraint and an explicitly named index.
             */
            boolean isIndex() default false;

            /**
             * When isPrimary is true, isNotNull and isUnique are ignored by getCreateStatments.
             * The default value and isIndex still apply.
             */
            boolean isPrimary() default false;

            boolean isNotNull() default false;

            boolean isUnique() default false;
        }

        /**
         * Contains downloaded files info
         */
        @Table(name = DownloaderTable.TABLE_NAME)
        public static class DownloaderTable extends AbstractTable {
            public static final String TABLE_NAME = "downloads";

            /**
             * URL and DOWNLOAD_ID are each UNIQUE on their own. Inserting a second row with the
             * same url, or with the same value in the md5 column, violates the constraint.
             */
            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true, isIndex = true)
            public static final String URL = "url";

            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true, isIndex = true)
            public static final String DOWNLOAD_ID = "md5";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String STATUS = "status";

            @TableColumn(type = TableColumn.Types.INTEGER, hasDefaultValue = true, defaultValue = "0")
            public static final String SIZE = "size";

            /**
             * Rows inserted without an explicit value get -1 here. SIZE and ERROR_CAUSE default to
             * 0 instead.
             */
            @TableColumn(type = TableColumn.Types.INTEGER, hasDefaultValue = true, defaultValue = "-1")
            public static final String EXPIRY_DATE = "expiry_date";

            @TableColumn(type = TableColumn.Types.INTEGER, hasDefaultValue = true, defaultValue = "0")
            public static final String ERROR_CAUSE = "error_cause";

        }

        /**
         * Only ID is constrained (NOT NULL, UNIQUE, indexed). POSTID carries no index, so lookups
         * by post scan the table.
         */
        @Table(name = CommentTable.TABLE_NAME)
        public static class CommentTable extends AbstractTable {
            public static final String TABLE_NAME = "comment";

            @TableColumn(type = TableColumn.Types.TEXT, isNotNull = true, isIndex = true, isUnique = true)
            public static final String ID = "id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String POSTID = "post_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String FROMID = "fromid";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String TIME = "time";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TEXT = "text";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String LIKES = "likes";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String USER_LIKES = "user_likes";
        }

        /**
         * POST_ID is UNIQUE but not marked isIndex, so getCreateStatments adds no named index for
         * it.
         */
        @Table(name = NewsFeedTable.TABLE_NAME)
        public static class NewsFeedTable extends AbstractTable {
            public static final String TABLE_NAME = "newsfeeds";

            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true)
            public static final String POST_ID = "post_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String FB_TYPE = "type";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String IS_STREAM_POST = "is_stream_post";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String SOURCE_ID = "source_id";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String ACTOR_ID = "actor_id";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String CREATED_TIME = "created_time";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UPDATED_TIME = "updated_time";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String MESSAGE = "message";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String DESCRIPTION = "description";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String COMMENTS_COUNT = "comments_count";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String LIKES_COUNT = "likes_count";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String LINK = "link";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PLACE = "place";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT = "attachment";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TAGGED_IDS = "tagged_ids";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String LIKERS_LIST = "likers_list";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String USER_LIKES = "user_likes";
        }

        @Table(name = NoteTable.TABLE_NAME)
        public static class NoteTable extends AbstractTable {
            public static final String TABLE_NAME = "note";

            @TableColumn(type = TableColumn.Types.INTEGER, isIndex = true)
            public static final String UID = "uid";

            @TableColumn(type = TableColumn.Types.INTEGER, isIndex = true)
            public static final String NOTE_ID = "note_id";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String CREATED_TIME = "created_time";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UPDATED_TIME = "updated_time";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TITLE = "title";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String CONTENT = "content";
        }

        /**
         * ALBUM_ID is indexed but not unique, so the same album id can appear in more than one
         * row.
         */
        @Table(name = AlbumTable.TABLE_NAME)
        public static class AlbumTable extends AbstractTable {
            public static final String TABLE_NAME = "album";

            @TableColumn(type = TableColumn.Types.TEXT, isIndex = true)
            public static final String ALBUM_ID = "aid";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String OWNER = "owner";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String COVER_PHOTO_ID = "cover_pid";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String COVER_PHOTO_URL = "cover_url";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String NAME = "name";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String SIZE = "size";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String MODIFIED = "modified";
        }

        @Table(name = EventTable.TABLE_NAME)
        public static class EventTable extends AbstractTable {
            public static final String TABLE_NAME = "event";

            /**
             * EID is both UNIQUE and indexed, so at most one row exists per event id.
             */
            @TableColumn(type = TableColumn.Types.INTEGER, isUnique = true, isIndex = true)
            public static final String EID = "eid";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String NAME = "name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String LOCATION = "location";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String START_TIME = "start_time";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String END_TIME = "end_time";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC = "pic";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC_BIG = "pic_big";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC_SMALL = "pic_small";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String HOST = "host";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String DESCRIPTION = "description";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String EVENT_TYPE = "event_type";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String EVENT_SUBTYPE = "event_subtype";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String RSVP_STATUS = "rsvp_status";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String CREATOR = "creator";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String UPDATE_TIME = "update_time";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String VENUE = "venue";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String HIDE_GUEST_LIST = "hide_guest_list";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PRIVACY = "privacy";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String TAGLINE = "tagline";
        }

        @Table(name = LastUpdateTable.TABLE_NAME)
        public static class LastUpdateTable extends AbstractTable {
            public static final String TABLE_NAME = "lastupdate";

            /**
             * NAME is UNIQUE, so the table holds at most one row per name.
             */
            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true)
            public static final String NAME = "name";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String TIME = "time";
        }

        /**
         * Besides the per-column index on post_id, this table has a composite index on (post_id,
         * ntype) from additionalCreateStatements. That index runs after the CREATE TABLE
         * statement.
         */
        @Table(name = MediaTable.TABLE_NAME, additionalCreateStatements = {
                "CREATE INDEX media_index ON media (post_id, ntype)"
        })
        public static class MediaTable extends AbstractTable {
            public static final String TABLE_NAME = "media";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String SRC = "src";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ALT = "alt";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String HREF = "href";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TYPE = "type";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PHOTO_FROM_ALBUM_ID = "photo_dot_aid";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PHOTO_FROM_ALBUM_OWNER = "photo_dot_owner";

            // Has no @TableColumn, so this name is never created as a column and is absent from
            // getTableColumns and getFullSelectionList.
            public static final String PHOTO_FROM_ALBUM_OWNER_NAME = "photo_dot_owner_name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PHOTO_FROM_PHOTO_ID = "photo_dot_pid";

            @TableColumn(type = TableColumn.Types.TEXT, isIndex = true)
            public static final String POST_ID = "post_id";

            // NOT NULL with a default means rows inserted without ntype receive 'FB' rather than
            // failing. An explicit NULL is still rejected.
            @TableColumn(type = TableColumn.Types.TEXT, hasDefaultValue = true, defaultValue = "'FB'", isNotNull = true)
            public static final String NETWORK_TYPE = "ntype";
        }

        /**
         * The unique index on (main_uid, main_ntype) allows at most one contact per user id and
         * network code pair.
         */
        @Table(name = ContactTable.TABLE_NAME, additionalCreateStatements = {
                "CREATE UNIQUE INDEX contact_index ON contact (main_uid, main_ntype)"
        })
        public static class ContactTable extends AbstractTable {
            public static final String TABLE_NAME = "contact";

            // An alias for "_id" without @TableColumn. It adds no second column, and the inherited
            // _ID already supplies the value.
            public static final String CONTACT_ID = AbstractTable._ID;

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String MAIN_UID = "main_uid";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String MAIN_NETWORK_TYPE = "main_ntype";

            @TableColumn(type = TableColumn.Types.INTEGER, hasDefaultValue = true, defaultValue = "0", isNotNull = true)
            public static final String IS_UPDATED = "is_updated";
        }

        /**
         * KEY is UNIQUE, so the table holds one row per setting key.
         */
        @Table(name = SettingsTable.TABLE_NAME)
        public static class SettingsTable extends AbstractTable {
            public static final String TABLE_NAME = "settings";

            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true, isIndex = true)
            public static final String KEY = "key";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String VALUE = "value";
        }

        /**
         * The unique index covers only (uid2, ntype), so at most one row exists per friend uid and
         * network, whatever uid1 holds.
         */
        @Table(name = FriendTable.TABLE_NAME, additionalCreateStatements = {
                "CREATE UNIQUE INDEX friend_index ON friend (uid2, ntype)"
        })
        public static class FriendTable extends AbstractTable {
            public static final String TABLE_NAME = "friend";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UID1 = "uid1";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UID2 = "uid2";

            @TableColumn(type = TableColumn.Types.TEXT, hasDefaultValue = true, defaultValue = "'FB'", isNotNull = true)
            public static final String NETWORK_TYPE = "ntype";

            // CURRENT_UID and FRIEND_UID are unannotated aliases of uid1 and uid2. They add no
            // columns.
            public static final String CURRENT_UID = UID1;
            public static final String FRIEND_UID = UID2;
        }

        /**
         * Besides the per-column UNIQUE and index on uid, additionalCreateStatements adds a unique
         * index on (uid, ntype).
         */
        @Table(name = UserTable.TABLE_NAME, additionalCreateStatements = {
                "CREATE UNIQUE INDEX user_index ON user (uid, ntype)"
        })
        public static class UserTable extends AbstractTable {
            public static final String TABLE_NAME = "user";

            @TableColumn(type = TableColumn.Types.INTEGER, isUnique = true, isNotNull = true, isIndex = true)
            public static final String UID = "uid";

            @TableColumn(type = TableColumn.Types.TEXT, isIndex = true)
            public static final String FIRST_NAME = "first_name";

            @TableColumn(type = TableColumn.Types.TEXT, isIndex = true)
            public static final String NAME = "name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String MIDDLE_NAME = "middle_name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String LAST_NAME = "last_name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String LOCATION = "current_location";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String HOMETOWN = "hometown_location";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ABOUT_ME = "about_me";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ACTIVITIES = "activities";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String INTERESTS = "interests";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String MOVIES = "movies";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String BOOKS = "books";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TV = "tv";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String QUOTES = "quotes";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String WORK = "work_history";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String NETWORKS = "affiliations";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String RELIGION = "religion";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String POLITICAL = "political";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String RELATIONSHIP_STATUS = "relationship_status";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String SEX = "sex";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String BIRTHDAY = "birthday";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String WEBSITE = "website";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String BIRTHDAY_DATE = "birthday_date";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String RANK = "rank";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC_SQUARE = "pic_square";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC_SMALL = "pic_small";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC_BIG = "pic_big";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC = "pic";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TIMEZONE = "timezone";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String PROFILE_UPDATE_TIME = "profile_update_time";

            @TableColumn(type = TableColumn.Types.TEXT, hasDefaultValue = true, defaultValue = "'FB'", isNotNull = true)
            public static final String NETWORK_TYPE = "ntype";

            @TableColumn(type = TableColumn.Types.INTEGER, isIndex = true)
            public static final String CONTACT_ID = "cid";

            // These constants are keys inside a structured location value. They have no
            // @TableColumn, and the registry scan never reaches classes nested in UserTable, so
            // none becomes a column. CURRENT_LOCATION_NAME and HOMETOWN_LOCATION_NAME equal the
            // column names of LOCATION and HOMETOWN.
            public final class Location {
                /**
                 * <b>Key</b> for location object.
                 */
                public static final String CURRENT_LOCATION_NAME = "current_location";
                /**
                 * <b>Key</b> for hometown location object.
                 */
                public static final String HOMETOWN_LOCATION_NAME = "hometown_location";

                /**
                 * <b>Key</b> for location id.
                 */
                public static final String ID = "id";
                /**
                 * <b>Key</b> for location name.
                 */
                public static final String NAME = "name";
                /**
                 * <b>Key</b> for location city.
                 */
                public static final String CITY = "city";
                /**
                 * <b>Key</b> for location state.
                 */
                public static final String STATE = "state";
                /**
                 * <b>Key</b> for location zip.
                 */
                public static final String ZIP = "zip";
                /**
                 * <b>Key</b> for location country.
                 */
                public static final String COUNTRY = "country";
            }

            // STRUCT_NAME is the same string as UserTable.WORK's column name, "work_history". The
            // other constants are keys inside that structured value.
            public final class Work {
                /**
                 * <b>Structure name</b> for work history.
                 */
                public static final String STRUCT_NAME = "work_history";
                /**
                 * <b>Key</b> for work history company name.
                 */
                public static final String COMPANY_NAME = "company_name";
                /**
                 * <b>Key</b> for work history position.
                 */
                public static final String POSITION = "position";
                /**
                 * <b>Key</b> for work history description.
                 */
                public static final String DESCRIPTION = "description";
                /**
                 * <b>Key</b> for work history start date.
                 */
                public static final String START_DATE = "start_date";
                /**
                 * <b>Key</b> for work history stop date.
                 */
                public static final String END_DATE = "end_date";

                /**
                 * A separate class from UserTable.Location with a narrower set of keys. Refer to
                 * it as Work.Location to avoid confusing the two.
                 */
                public final class Location {
                    /**
                     * <b>Structure name</b> for location object.
                     */
                    public static final String STRUCT_NAME = "location";
                    /**
                     * <b>Key</b> for location state.
                     */
                    public static final String STATE = "state";
                    /**
                     * <b>Key</b> for location city.
                     */
                    public static final String CITY = "city";
                }
            }

        }

        @Table(name = UserIdTable.TABLE_NAME)
        public static class UserIdTable extends AbstractTable {
            public static final String TABLE_NAME = "userid";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UID = "uid";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String UNAME = "username";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String HASH_KEY = "hash_key";

            @TableColumn(type = TableColumn.Types.TEXT, hasDefaultValue = true, defaultValue = "'FB'", isNotNull = true, isUnique = true)
            public static final String NETWORK_TYPE = "ntype";
        }

        /**
         * Besides POST_ID's own UNIQUE constraint and index, a unique index covers (post_id,
         * ntype). SOURCE_ID and ACTOR_ID are indexed individually.
         */
        @Table(name = StreamTable.TABLE_NAME, additionalCreateStatements = {
                "CREATE UNIQUE INDEX post_index ON stream (post_id, ntype)"
        })
        public static class StreamTable extends AbstractTable {
            public static final String TABLE_NAME = "stream";

            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true, isIndex = true)
            public static final String POST_ID = "post_id";

            @TableColumn(type = TableColumn.Types.INTEGER, isIndex = true)
            public static final String SOURCE_ID = "source_id";

            @TableColumn(type = TableColumn.Types.INTEGER, isIndex = true)
            public static final String ACTOR_ID = "actor_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TARGET_ID = "target_id";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String CREATED_TIME = "created_time";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UPDATED_TIME = "updated_time";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTRIBUTION = "attribution";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String FILTER_KEY = "filter_key";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String IS_READ = "is_read";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String MESSAGE = "message";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String COMMENTS_COUNT = "comments_dot_count";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String LIKES_COUNT = "likes_dot_count";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PERMALINK = "permalink";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_NAME = "attachment_dot_name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_CAPTION = "attachment_dot_caption";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_DESCRIPTION = "attachment_dot_description";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_FB_OBJECT_TYPE = "attachment_dot_fb_object_type";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_FB_OBJECT_ID = "attachment_dot_fb_object_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_FB_CHECKIN_MESSAGE = "attachment_dot_fb_checkin_dot_message";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_FB_CHECKIN_ID = "attachment_dot_fb_checkin_dot_checkin_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_FB_CHECKIN_LAT = "attachment_dot_fb_checkin_dot_lat";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_FB_CHECKIN_LON = "attachment_dot_fb_checkin_dot_lon";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String ATTACHMENT_URL = "attachment_dot_href";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String ATTACHMENT_MEDIA_COUNT = "attachment_media_count";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String APP_ID = "app_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String VIEWER_ID = "viewer_id";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TAGGED_IDS = "tagged_ids";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String TAGGED_NAMES = "tagged_names";

            @TableColumn(type = TableColumn.Types.TEXT, hasDefaultValue = true, defaultValue = "'FB'", isNotNull = true)
            public static final String NETWORK_TYPE = "ntype";

            // The three name fields have no @TableColumn. They are not columns of stream and do
            // not appear in its column set or selection list.
            public static final String ACTOR_NAME = "actor_name";
            public static final String SOURCE_NAME = "source_name";
            public static final String TARGET_NAME = "target_name";
        }

        /**
         * Contains favorite friends.
         */
        @Table(name = FavoriteFriendsTable.TABLE_NAME, additionalCreateStatements = {
                "CREATE UNIQUE INDEX favorite_friends_index ON favoritefriends (working_uid, uid, ntype)"
        })
        public static class FavoriteFriendsTable extends AbstractTable {
            // The unique index covers (working_uid, uid, ntype), so the same uid can appear once
            // per working_uid and network.
            public static final String TABLE_NAME = "favoritefriends";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String UID = "uid";

            @TableColumn(type = TableColumn.Types.INTEGER, isIndex = true)
            public static final String WORKING_UID = "working_uid";

            @TableColumn(type = TableColumn.Types.TEXT, hasDefaultValue = true, defaultValue = "'FB'", isNotNull = true)
            public static final String NETWORK_TYPE = "ntype";
        }

        @Table(name = OperationLog.TABLE_NAME)
        public static class OperationLog extends AbstractTable {
            public static final String TABLE_NAME = "operationlog";

            /**
             * OP_ID is UNIQUE, so recording the same operation id twice violates the constraint.
             */
            @TableColumn(type = TableColumn.Types.TEXT, isUnique = true)
            public static final String OP_ID = "op_id";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String TIME = "time";
        }

        @Table(name = IdentityTable.TABLE_NAME)
        public static class IdentityTable extends AbstractTable {
            public static final String TABLE_NAME = "identity";

            /**
             * UID is UNIQUE, NOT NULL and indexed, so each identity row has a distinct, present
             * uid.
             */
            @TableColumn(isUnique = true, isNotNull = true, isIndex = true, type = TableColumn.Types.INTEGER)
            public static final String UID = "uid";

            @TableColumn(isIndex = true, type = TableColumn.Types.TEXT)
            public static final String FIRST_NAME = "first_name";

            @TableColumn(isIndex = true, type = TableColumn.Types.TEXT)
            public static final String NAME = "name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String PIC_SQUARE = "pic_square";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String MIDDLE_NAME = "middle_name";

            @TableColumn(type = TableColumn.Types.TEXT)
            public static final String LAST_NAME = "last_name";

            @TableColumn(type = TableColumn.Types.INTEGER)
            public static final String ISFRIEND = "isfriend";

        }

        @Table(name = IgnoreList.TABLE_NAME)
        public static class IgnoreList extends AbstractTable {
            public static final String TABLE_NAME = "ignore_list";

            /**
             * IDENTITY_UID is indexed but not unique, so the same uid can be stored more than
             * once.
             */
            @TableColumn(isIndex = true, type = TableColumn.Types.TEXT)
            public static final String IDENTITY_UID = "identity_uid";

        }

    }

}
