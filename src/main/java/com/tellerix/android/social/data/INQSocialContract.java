/*
 * Shared constants for a social-data Android content provider and its clients: provider
 * authorities, URI path fragments, MIME item types, intent actions and extras, account types, and
 * data-retrieval flags that are powers of two (0, 1, 2, 4, 8), so they can be ORed into one short
 * and tested with &, e.g. DATA_FORCE_REFRESH | DATA_DB_ONLY is 5 and 5 & DATA_NO_CACHE is 0. Three
 * static maps key on the network strings and give an account type, a token-type name and a
 * preference weight. The nested SocialTables reads Table and TableColumn annotations by reflection
 * when it is first loaded, caching each table's name and column set, and builds CREATE TABLE and
 * CREATE INDEX SQL from the same annotations; it also copies cursor rows into ContentValues.
 * SocialContactOperation converts between its constants and their string forms in both directions.
 */
package com.tellerix.android.social.data;

import android.content.ContentValues;
import android.database.Cursor;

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

/**
 * Holds only static members, so nothing here carries per-instance state.
 */
public class INQSocialContract {
    /**
     * As a compile-time constant it is inlined into every class that reads it, so `if (DEBUG)`
     * blocks elsewhere are folded at compile time and those classes must be rebuilt when this
     * changes.
     */
    public static final boolean DEBUG = false;
    
    /**
     * Also a compile-time constant inlined into readers. The table classes below generate their
     * SQL from annotations, so editing any annotated column changes the schema those statements
     * produce.
     */
    public static final int DB_VERSION = 13;
    
    /**
     * Serves as the prefix for the widget action and extra strings below.
     */
    public static final String WIDGET_CATEGORY = "com.tellerix.socloc.widgets";
    public static final String WIDGET_PACKAGE_NAME = "com.tellerix.socloc";
    /**
     * Expands to "com.tellerix.socloc.widgets.REFRESH"; the forced variant ends in
     * ".REFRESH_FORCED".
     */
    public static final String WIDGET_REFRESH_ACTION = WIDGET_CATEGORY + ".REFRESH";
    /**
     * Differs from the plain refresh action only by its suffix, so a receiver can tell the two
     * apart by exact string match.
     */
    public static final String WIDGET_FORCED_REFRESH_ACTION = WIDGET_CATEGORY + ".REFRESH_FORCED";
    
    /**
     * Built on the same prefix, giving "com.tellerix.socloc.widgets.EXTRA_USER_TRIGGERED".
     */
    public static final String WIDGET_EXTRA_USER_TRIGGERED = WIDGET_CATEGORY + ".EXTRA_USER_TRIGGERED";
    
    public static final String SOC_SCHEME = "content";
	/**
	 * One authority serves people and place data and the other serves downloads, so each path
	 * fragment must go with the authority whose provider matches it.
	 */
	public static final String SOC_PPL_AUTHORITY = "com.tellerix.social.provider.ppl";
    public static final String SOC_DLD_AUTHORITY = "com.tellerix.social.provider.dld";
	
	/**
	 * The three item types follow Android's "vnd." vendor MIME naming and differ only in the
	 * subtype after the slash.
	 */
	public static final String POST_ITEM_TYPE = "vnd.tellerix.social.item/post";
	public static final String CHECKIN_ITEM_TYPE = "vnd.tellerix.social.item/checkin";
	public static final String CONTENT_ITEM_TYPE = "vnd.tellerix.social.item/contact";
    
	/**
	 * These fragments end in "/" so an id or a further segment can be appended directly.
	 */
	public static final String PLACES_URI = "places/";
	public static final String SOCIAL_POSTS_URI = "social_posts/";
	public static final String NEARBYFRIENDS_URI = "nearby/friends/";
	
	/**
	 * The contact paths have no trailing slash, so anything appended needs its own separator.
	 */
	public static final String SOCIAL_CONTACT_ENTRY_URI = "social/contact/entry";
	public static final String SOCIAL_CONTACT_QUERY_URI = "social/contact/query";
	public static final String SOCIAL_CONTACT_ENTRYDATA_URI = "social/contact/entrydata";
	public static final String SOCIAL_CONTACT_DATA_URI = "social/contact/data";
    
    public static final String SOCIAL_CONTENT_URI = "social_contents/";
    /**
     * Appends "#" to the content path; in an android.content.UriMatcher pattern, "#" matches one
     * numeric path segment, i.e. a row id.
     */
    public static final String SOCIAL_CONTENT_ID_URI = SOCIAL_CONTENT_URI + "#";
    
	public static final String GET_NEARBYFRIENDS_OPERATION = "getNearbyFriends";
	
	public static final String LOGOUT_AND_CLEAN_URI = "logout/";

	/**
	 * The separator is the whole four-character run of tab, newline, carriage return and form feed
	 * in that order, not any one of them.
	 */
	public static final String MEDIA_ALBUM_SEPARATOR = "\t\n\r\f";
	
	/**
	 * Content-type tags are upper-case strings; they only match when compared with exactly this
	 * case.
	 */
	public static final String SOCIAL_CONTENT_TYPE_PHOTO = "PHOTO";
	public static final String SOCIAL_CONTENT_TYPE_VIDEO = "VIDEO";
	public static final String SOCIAL_CONTENT_TYPE_ALBUM = "ALBUM";
	public static final String SOCIAL_CONTENT_TYPE_STATUS = "STATUS";
	public static final String SOCIAL_CONTENT_TYPE_NOTE = "NOTE";
	public static final String SOCIAL_CONTENT_TYPE_SWF = "SWF";
	public static final String SOCIAL_CONTENT_TYPE_CHECKIN = "CHECKIN";
	public static final String SOCIAL_CONTENT_TYPE_MUSIC = "MUSIC";
    public static final String SOCIAL_CONTENT_TYPE_LINK = "LINK";
    public static final String SOCIAL_CONTENT_TYPE_POST = "POST";
	
    /**
     * Specify that no flags should be used for the data retrieval methods
     */
    public static short DATA_NO_FLAGS = 0;
    /**
     * Specify that data sync with back end should be forced
     */
    public static short DATA_FORCE_REFRESH = 1;
    /**
     * Specify that local caches should be NOT used
     */
    public static short DATA_NO_CACHE = 2;
    /**
     * Specify that only the database should be used
     */
    public static short DATA_DB_ONLY = 4;
    /**
     * Specify that local cache can be used
     */
    public static short DATA_CACHE_OK = 8;
    
    /**
     * Max amount of elements to be buffered
     */
    public static int BUFFER_LIMIT = 100;
    /**
     * Sits 25 above BUFFER_LIMIT (100), giving headroom between the soft and the hard cap. Like
     * the DATA_ flags, these are non-final statics, so any code may reassign them at runtime and
     * every reader in the process then sees the new value.
     */
    public static int BUFFER_HARD_LIMIT = 125;
	
	/**
	 * Holds the same text as NETWORK_FACEBOOK and ACCOUNT_AUTHTOKEN_FACEBOOK, so the account type,
	 * token type and network key can be used interchangeably.
	 */
	public static final String ACCOUNT_TYPE_FACEBOOK = "com.tellerix.android.facebook";	
    public static final String ACCOUNT_NAME_FACEBOOK = "Facebook for INQ Social"; 
    public static final String ACCOUNT_AUTHTOKEN_FACEBOOK = "com.tellerix.android.facebook";
	
    /**
     * Unlike the other networks, this one defines two token keys, an auth token and a secret
     * token, both kept under account-scoped key strings.
     */
    public static final String ACCOUNT_TYPE_TWITTER = "com.tellerix.social.twitter";
    public static final String ACCOUNT_NAME_TWITTER = "Twitter for INQ Social";
    public static final String ACCOUNT_AUTHTOKEN_TWITTER = "com.tellerix.social.twitter.authtoken";
    public static final String ACCOUNT_SECRETTOKEN_TWITTER = "com.tellerix.social.twitter.secretoken";
    
    public static final String ACCOUNT_TYPE_FOURSQUARE = "com.tellerix.social.foursquare";
    public static final String ACCOUNT_NAME_FOURSQUARE = "Foursquare for INQ Social";
    public static final String ACCOUNT_AUTHTOKEN_FOURSQUARE = "com.tellerix.social.foursquare.authtoken";
    
    /**
     * ACCOUNT_AUTHTOKENTYPE_INQ is the token-type key for this account type; the other account
     * types name theirs ACCOUNT_AUTHTOKEN_*.
     */
    public static final String ACCOUNT_TYPE_INQ = "com.tellerix.social.inq";
    public static final String ACCOUNT_NAME_INQ = "INQ Social";
    public static final String ACCOUNT_AUTHTOKENTYPE_INQ = "com.tellerix.social.inq.authtoken";
    
    /**
     * A different string from ACCOUNT_TYPE_FACEBOOK, so the two are not interchangeable in account
     * lookups.
     */
    public static final String FB_ACCOUNT_TYPE = "com.facebook.auth.login";
    
    /**
     * Each network key has the same text as its ACCOUNT_TYPE_* constant, which is why
     * NETWORKS_ACCOUNTS maps every key to an identical string.
     */
    public static final String NETWORK_FACEBOOK = "com.tellerix.android.facebook";
    public static final String NETWORK_TWITTER = "com.tellerix.social.twitter";
    public static final String NETWORK_FOURSQUARE = "com.tellerix.social.foursquare";

    /**
     * INTENT_SOCIAL_ACCOUNT_ACTION_EXTRA and INTENT_SOCIAL_ACCOUNT_ACCOUNTS_EXTRA are derived by
     * suffixing this string, e.g. "inq_social_account_changed_action_extra".
     */
    public static final String INTENT_SOCIAL_ACCOUNT_CHANGED = "inq_social_account_changed";
    public static final String INTENT_SOCIAL_ACCOUNT_ACTION_EXTRA = INTENT_SOCIAL_ACCOUNT_CHANGED + "_action_extra";
    /**
     * ADDED and REMOVED are standalone strings, not derived from the changed-intent string.
     */
    public static final String INTENT_SOCIAL_ACCOUNT_ACTION_ADDED = "inq_social_account_added";
    public static final String INTENT_SOCIAL_ACCOUNT_ACTION_REMOVED = "inq_social_account_removed";
    public static final String INTENT_SOCIAL_ACCOUNT_ACCOUNTS_EXTRA = INTENT_SOCIAL_ACCOUNT_CHANGED + "_modifications_extra";
    
    public static final String INTENT_USER_INFO_UPDATED = "inq_user_info_updated";
    
    public static final String INTENT_INQ_FACEBOOK_ACCOUNT_CREATED = "inq_facebook_account_created";     

    /**
     * Download type tags for contact and place pictures; they are plain strings and are compared
     * exactly.
     */
    public static final String DLDTYPE_CONTACT_PIC = "contact_pic";
    public static final String DLDTYPE_PLACE_PIC = "place_pic";
    
	/**
	 * The query, update and plain paths are separate strings; the composed ones below all start
	 * from DOWNLOADER_URI, e.g. DOWNLOADER_CLEAN_EXPIRED_URI is "downloader/clean/expired".
	 */
	public static final String DOWNLOADER_QUERY_URI = "downloader/query";
	public static final String DOWNLOADER_UPDATE_URI = "downloader/update";
	/**
	 * DOWNLOADER_DELETE_URI has a trailing slash, unlike the query and update paths, so a further
	 * segment can be appended to it.
	 */
	public static final String DOWNLOADER_DELETE_URI = "downloader/delete/";
	public static final String DOWNLOADER_URI = "downloader/";
	public static final String DOWNLOADER_STATUS_URI = DOWNLOADER_URI + "status/";
	public static final String DOWNLOADER_CLEAN_URI = DOWNLOADER_URI + "clean/";
	public static final String DOWNLOADER_CANCEL_URI = DOWNLOADER_URI + "cancel/";
	public static final String DOWNLOADER_CLEAN_EXPIRED_URI = DOWNLOADER_CLEAN_URI + "expired";
	public static final String DOWNLOADER_CLEAN_LEASTACCESS_URI = DOWNLOADER_CLEAN_URI + "leastaccess";
	/**
	 * Start and schedule both sit under "downloader/download/" and keep a trailing slash for an
	 * appended segment.
	 */
	public static final String DOWNLOADER_DOWNLOAD_START_URI = DOWNLOADER_URI + "download/start/";
	public static final String DOWNLOADER_DOWNLOAD_SCHEDULE_URI = DOWNLOADER_URI + "download/schedule/";

    public static final String INTENT_EVENTS_UPDATED = "inq_events_updated";

	
	/**
	 * Filled in the static block below and published only after all three entries are in. The
	 * reference is final but the HashMap itself stays mutable through it.
	 */
	public static final Map<String, String> NETWORKS_ACCOUNTS;    
	static {
		final Map<String, String> tmp = new HashMap<String, String>();
		
		// Because each network key equals its account type text, get() here returns a string
		// identical to its argument for the three known networks, and null for any other.
		tmp.put(NETWORK_FACEBOOK, ACCOUNT_TYPE_FACEBOOK);
		tmp.put(NETWORK_FOURSQUARE, ACCOUNT_TYPE_FOURSQUARE);
	    tmp.put(NETWORK_TWITTER, ACCOUNT_TYPE_TWITTER);
		
		NETWORKS_ACCOUNTS = tmp;
	}
	
    public static final String TOKEN_TYPE_FACEBOOK = "facebook";
    public static final String TOKEN_TYPE_FOURSQUARE = "foursquare";
    public static final String TOKEN_TYPE_TWITTER = "twitter";
    
	 /**
	  * Maps each network key to the short lowercase token-type name, e.g. NETWORK_TWITTER to
	  * "twitter"; unlisted networks give null.
	  */
	 public static final Map<String, String> NETWORK_INQCLOUD_ID;    
	    static {
	        final Map<String, String> map = new HashMap<String, String>();
	        
	        map.put(NETWORK_FACEBOOK, TOKEN_TYPE_FACEBOOK);
	        map.put(NETWORK_FOURSQUARE, TOKEN_TYPE_FOURSQUARE);
	        map.put(NETWORK_TWITTER, TOKEN_TYPE_TWITTER);
	        
	        NETWORK_INQCLOUD_ID = map;
	    }
	
	 /**
	  * Weights are 100, 50 and 0, so comparing them orders the networks facebook, then twitter,
	  * then foursquare. get() returns null for an unlisted key, so callers that unbox to int must
	  * check containsKey first.
	  */
	 public static final Map<String, Integer> NETWORK_PREFERENCE;
	 static {
		 final Map<String, Integer> map = new HashMap<String, Integer>();
		 
		 map.put(NETWORK_FACEBOOK, 100);
		 map.put(NETWORK_TWITTER, 50);
		 map.put(NETWORK_FOURSQUARE, 0);
		 
		 NETWORK_PREFERENCE = map;
	 }
	    
    /***
     * Asks for the service to update the user's tokens
     */
    public static final String INTENT_ACTION_EVENT_SEND_TOKEN = "com.tellerix.android.social.EVENT_SEND_TOKEN";
    /***
     * Asks for the status updates
     */
    public static final String INTENT_ACTION_EVENT_GET_STATUSUPDATES = "com.tellerix.android.social.EVENT_GET_STATUSUPDATES";
    /**
     * Key for the notification id extra carried with the status-update action.
     */
    public static final String INTENT_ACTION_EVENT_STATUSUPDATES_EXTRA_NOTIFICATIONID = "com.tellerix.android.social.EXTRA_NOTIFICATIONID";
    /***
     * Asks to open social act activity and open a reacting view
     */
    public static final String INTENT_ACTION_EVENT_OPEN_REACT_ACT = "com.tellerix.android.social.EVENT_OPEN_REACT_ACT";
    /**
     * Call, like/unlike and SMS start/stop/timeout are separate action strings, so each needs its
     * own match in a receiver.
     */
    public static final String INTENT_ACTION_EVENT_CALL = "com.tellerix.android.social.EVENT_CALL";
    public static final String INTENT_ACTION_EVENT_MSG_LIKE = "com.tellerix.android.social.EVENT_MSG_LIKE";
    public static final String INTENT_ACTION_EVENT_MSG_UNLIKE = "com.tellerix.android.social.EVENT_MSG_UNLIKE";
    public static final String INTENT_ACTION_EVENT_SMS_START = "com.tellerix.android.social.EVENT_SMS_START";
    public static final String INTENT_ACTION_EVENT_SMS_STOP = "com.tellerix.android.social.EVENT_SMS_STOP";
    public static final String INTENT_ACTION_EVENT_SMS_TIMEOUT = "com.tellerix.android.social.EVENT_SMS_TIMEOUT";
    /**
     * Key for the social item extra used with the message events.
     */
    public static final String INTENT_ACTION_EVENT_MSG_EXTRA_SOCIALITEM = "com.tellerix.android.social.EXTRA_SOCIALITEM";
    public static final String INTENT_ACTION_EVENT_MSG_COMMENT = "com.tellerix.android.social.EVENT_MSG_COMMENT";
    /**
     * Keys for the new comment text and post id extras of the message comment events.
     */
    public static final String INTENT_ACTION_EVENT_MSG_EXTRA_NEWCOMMENT = "com.tellerix.android.social.EXTRA_NEWCOMMENT";
    /**
     * Both the single directory id extra and the plural directory ids extra share the
     * com.tellerix.android.social prefix but are distinct keys.
     */
    public static final String INTENT_ACTION_EVENT_SMS_EXTRA_DIRECTORYID = "com.tellerix.android.social.EXTRA_DIRECTORYID";
    public static final String INTENT_ACTION_EVENT_MSG_EXTRA_POSTID = "com.tellerix.android.social.EXTRA_POSTID";
    public static final String INTENT_ACTION_EVENT_ENTER_CALL_LOG = "com.tellerix.android.social.EVENT_ENTER_CALL_LOG";
    public static final String INTENT_ACTION_EVENT_ENTER_CALL_LOG_EXTRA_DIRECTORYIDS = "com.tellerix.android.social.EXTRA_DIRECTORYIDS";
    /**
     * Extra key rather than an action, despite the shared prefix.
     */
    public static final String INTENT_EXTRA_EXITING_STEP_BY_BACK_KEY = "com.tellerix.android.social.EXITING_STEP_BY_BACK_KEY";
    public static final String INTENT_ACTION_EVENT_MSGTHREAD_DELETE = "com.tellerix.android.social.EVENT_MSGTHREAD_DELETE";
    
    /**
     * Unlike the other extra keys, this one has no package prefix.
     */
    public static final String INTENT_EXTRA_ACCOUNT_TYPE = "INQAccountType";
    
    public static final class SocialTables {
	    /**
	     * Both caches are filled only in the static initializer below; class initialization
	     * completes before any other thread can use the class, and after that the maps are only
	     * read.
	     */
	    private static final HashMap<Class<? extends AbstractTable>, HashSet<String>> tableFields = new HashMap<Class<? extends AbstractTable>, HashSet<String>>();
	    private static final HashMap<Class<? extends AbstractTable>, String> tableNames = new HashMap<Class<? extends AbstractTable>, String>();
	    
	    // Collects table names and annotated column names of the nested table classes
	    static {
	    	// getClasses returns public member classes. AbstractTable has no @Table, so it is
	    	// skipped here, and UserTable's own nested Work and Location classes are not members
	    	// of SocialTables, so they are never visited.
	    	for (Class table : SocialTables.class.getClasses()) {
	    		// The loop variable is a raw Class, so the annotation must be cast.
	    		Table tableNameAnnotation = (Table) table.getAnnotation(Table.class);
	    		if (tableNameAnnotation != null) {
	    			tableNames.put(table, tableNameAnnotation.name());
			    	HashSet<String> fields = new HashSet<String>();
	    			// getFields includes inherited public fields, so every table also picks up
	    			// AbstractTable._ID and gets an "_id" column.
	    			for (Field f : table.getFields()) {
			    		// The column name is the field's value, not its Java name;
			    		// DownloaderTable.DOWNLOAD_ID contributes "md5".
			    		String fieldValue = getFieldValue(f);
			    		if (fieldValue != null) {
				    		TableColumn tableColumnAnnotation = f.getAnnotation(TableColumn.class);
				    		// Unannotated statics such as TABLE_NAME or
				    		// SocialContent.HASLIKED_TRUE_VALUE are skipped, so they never become
				    		// columns.
				    		if (tableColumnAnnotation != null) {
				    			// Held in a HashSet, so duplicate values collapse to one column
				    			// and iteration order is unspecified.
				    			fields.add(fieldValue);
				    		}
			    		}
			    	}
	    			tableFields.put(table, fields);
	    		}
	    	}
	    }
	    
	    /**
	     * Reads the static field's value by passing null as the instance. Any exception is
	     * swallowed and null is returned, which makes both callers skip that field.
	     */
	    private static final String getFieldValue(Field f) {
	    	String s = null;
			try {
				s = f.get(null).toString();
	    	} catch (Exception e) {}
			return s;
	    }
	    
	    /**
	     * Returns the HashMap's live key-set view, so removing through it would also drop the
	     * table from the registry.
	     */
	    public static final Set<Class<? extends AbstractTable>> getTables() {
	    	return tableNames.keySet();
	    }
	    
	    public static final String getTableName(Class<? extends AbstractTable> c) {
	    	return tableNames.get(c);
	    }

	    /**
	     * Returns the cached set itself, not a copy, or null for an unregistered class.
	     */
	    public static final Set<String> getTableColumns(Class<? extends AbstractTable> c) {
	    	return tableFields.get(c);
	    }

	    /**
	     * Copies the cached column set into a new array in HashSet iteration order; an empty set
	     * gives a zero-length array.
	     */
	    public static final String[] getTableColumnsArray(Class<? extends AbstractTable> c) {
	        Set<String> columns = getTableColumns(c);
	        String[] ss = {};
	        if (columns.size() == 0) {
	            return ss;
	        }
	        ss = new String[columns.size()];
	        ss = columns.toArray(ss);
	        return ss;
	    }
	    
	    /**
	     * Builds one CREATE TABLE statement followed by any CREATE INDEX statements. For
	     * SettingsTable it yields something like "CREATE TABLE settings (_id  INTEGER PRIMARY KEY,
	     * key  TEXT UNIQUE, value  TEXT);" (the column order follows getFields, which is
	     * unspecified) and then "CREATE INDEX idx_key_settings ON settings(key);".
	     */
	    public static final List<String> getCreateStatments(Class<? extends AbstractTable> c) {
	    	Table tableNameAnnotation = c.getAnnotation(Table.class);
	    	List<String> createStatments = new ArrayList<String>();
	    	List<String> indexStatments = new ArrayList<String>();
            // Fails before any SQL is built when the class has no @Table.
            if (tableNameAnnotation == null) {
                throw new IllegalArgumentException("No 'name' annotation for table: " + c.getSimpleName());
            }
            StringBuilder builder = new StringBuilder();
            final String tableName = tableNameAnnotation.name();
            builder.append("CREATE TABLE ")
                .append(tableName)
                .append(" (");
            for (Field f : c.getFields()) {
            	// Only public fields come from getFields, so their values can be read directly.
            	f.setAccessible(true);
            	String fieldValue = getFieldValue(f);
            	if (fieldValue != null) {
	           		TableColumn tableColumnAnnotation = f.getAnnotation(TableColumn.class);
	            	if (tableColumnAnnotation != null) {
	                    // A space is appended here and the type keyword adds its own leading
	                    // space, which gives the double space seen in the generated SQL.
	                    builder.append(fieldValue)
	                        .append(" ");
	                    // Any type other than INTEGER or BLOB falls through to TEXT.
	                    if (tableColumnAnnotation.type() == TableColumn.Types.INTEGER) {
	                        builder.append(" INTEGER");
	                    } else if (tableColumnAnnotation.type() == TableColumn.Types.BLOB) {
	                        builder.append(" BLOB");
	                    } else {
	                        builder.append(" TEXT");
	                    }
	                    // A primary key column never gets NOT NULL or UNIQUE, so _id is emitted
	                    // only as "INTEGER PRIMARY KEY", while UserTable.UID gets " NOT NULL
	                    // UNIQUE".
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
	                    // The default is appended verbatim, so a text default must carry its own
	                    // quotes, as UserTable.NETWORK_TYPE does with single quotes, while numeric
	                    // ones such as "-1" go in bare.
	                    if (tableColumnAnnotation.hasDefaultValue()) {
	                        builder.append(" DEFAULT ")
	                            .append(tableColumnAnnotation.defaultValue());
	                    }
	                    if (tableColumnAnnotation.isIndex()) {
	                        // Names an index idx_<column>_<table>; UserTable gets idx_uid_user,
	                        // idx_cid_user, idx_name_user and idx_first_name_user.
	                        indexStatments.add("CREATE INDEX idx_" + fieldValue + "_" + tableName + " ON " + tableName + "(" + fieldValue + ");");
	                    }
	                    // Every column ends with ", ", so the last two characters are cut off once
	                    // the loop ends.
	                    builder.append(", ");
	                }
            	}
            }
            // drop the trailing ", "
            builder.setLength(builder.length() - 2);
            builder.append(");");
            createStatments.add(builder.toString());
            // The index statements go after the table statement because each one refers to the
            // table, which must already exist when the list is executed in order.
            createStatments.addAll(indexStatments);
            return createStatments;
	    }
        
        public static final List<String> getAdditionalCreateStatments(Class<? extends AbstractTable> c) {
            Table tableNameAnnotation = c.getAnnotation(Table.class);
            List<String> additionalStatments = new ArrayList<String>();
            if (tableNameAnnotation == null) {
                throw new IllegalArgumentException("No 'name' annotation for table: " + c.getSimpleName());
            }
            // Copies the statements in their declared order; the default empty array gives an
            // empty list.
            for (int i=0; i<tableNameAnnotation.additionalCreateStatements().length; i++) {
                additionalStatments.add(tableNameAnnotation.additionalCreateStatements()[i]);
            }
            return additionalStatments;
        }
	    
	    /**
	     * Joins the cached columns with commas and no spaces, e.g. "_id,key,value" in HashSet
	     * order. The class must already be registered, since the set is read without a null check.
	     */
	    public static final String getFullSelectionList(Class<? extends AbstractTable> c) {
	    	StringBuilder str = new StringBuilder();
	    	Iterator<String> it = tableFields.get(c).iterator();
	    	while (it.hasNext()) {
	    		str.append(it.next());
	    		if (it.hasNext()) {
	    			str.append(",");
	    		}
	    	}
	    	return str.toString();
	    }
	    
	    /**
	     * Copies each named column of the cursor's current row into values as a string. Columns
	     * missing from the cursor are removed from values, so a reused ContentValues does not
	     * carry stale entries from a previous row. The iterator is consumed.
	     */
	    public static void fillContentValues(ContentValues values, Iterator<String> columns, Cursor cursor) {
	    	int streamTableColIndex;
	    	while (columns.hasNext()) {
				String streamTableColumn = columns.next();
				streamTableColIndex = cursor.getColumnIndex(streamTableColumn);
	    		if (streamTableColIndex != -1) {
					// SQL NULL is stored as "", so after this copy a null and an empty string can
					// no longer be told apart; for an integer column, getString returns the number
					// as text.
					values.put(streamTableColumn, 
							cursor.isNull(streamTableColIndex)?"":cursor.getString(streamTableColIndex));
	    		} else {
					values.remove(streamTableColumn);
	    		}
	    	}
	    }
	    
	    /**
	     * Walks every cursor column and stores the value under the mapped key, renaming as it
	     * goes. Unlike the iterator overload, it never removes keys, so unmapped entries already
	     * in values are left as they were.
	     */
	    public static void fillContentValues(ContentValues values, HashMap<String, String> mapping, Cursor cursor) {
	        String tableColumn;
            int totalCols = cursor.getColumnCount(); 
	        for (int i=0; i<totalCols; i++) {
	            tableColumn = cursor.getColumnName(i);
	            if (mapping.containsKey(tableColumn)) {
	                // With CHECKINCOLUMNSMAP, a cursor column "place_id" is stored under "data1";
	                // a NULL becomes "" here as well.
	                values.put(mapping.get(tableColumn), 
	                        cursor.isNull(i)?"":cursor.getString(i));
	            }
	        }
	    }
	    
        /**
         * Maps checkin-data columns to places columns: "data4" to "loc_distance" and "data6" to
         * "stats_checkinsCount", the opposite direction from CHECKINCOLUMNSMAP.
         */
        public static final HashMap<String, String> PLACESCOLUMNSMAP = new HashMap<String, String>();
        static {
            PLACESCOLUMNSMAP.put(SocialCheckinData.DISTANCEINMILES, PlacesTable.LOCATION_DISTANCE);
            PLACESCOLUMNSMAP.put(SocialCheckinData.CHECKINCOUNT, PlacesTable.STATS_CHECKINS_COUNT);
        }

        /**
         * Maps user and places columns to checkin-data columns: "cid" to "checkin_contact_id",
         * "place_id" to "data1", "name" to "data2" and "network" to "data3". UserTable.NAME is
         * also "name", so a cursor column "name" maps to LOCATIONNAME whichever table it came
         * from.
         */
        public static final HashMap<String, String> CHECKINCOLUMNSMAP = new HashMap<String, String>();
        static {
            CHECKINCOLUMNSMAP.put(UserTable.CONTACT_ID, SocialCheckinData.CONTACT_ID);
            CHECKINCOLUMNSMAP.put(PlacesTable.PLACE_ID, SocialCheckinData.LOCATIONEXTERNALID);
            CHECKINCOLUMNSMAP.put(PlacesTable.NAME, SocialCheckinData.LOCATIONNAME);
            CHECKINCOLUMNSMAP.put(PlacesTable.NETWORK, SocialCheckinData.LOCATIONSOURCE);
        }
	    
	    public static abstract class AbstractTable {
	    	@TableColumn(isPrimary=true, type=TableColumn.Types.INTEGER)
	        public static final String _ID= "_id";
	    }

	    @Table(name="operationlog")
	    public static class OperationLog extends AbstractTable {
		    public static final String TABLE_NAME = "operationlog";
	    	
		    /**
		     * UNIQUE on op_id means that inserting a duplicate id violates the constraint.
		     */
		    @TableColumn(isUnique=true, type=TableColumn.Types.TEXT)
		    public static final String OP_ID = "op_id";
	    	@TableColumn(type=TableColumn.Types.INTEGER)
	        public static final String TIME = "time";
	    	
	    }

	    @Table(name="settings")
	    public static class SettingsTable extends AbstractTable {
		    public static final String TABLE_NAME = "settings";
	    	
		    /**
		     * key is both UNIQUE and indexed, so besides the constraint it also gets
		     * idx_key_settings.
		     */
		    @TableColumn(isUnique=true, isIndex=true, type=TableColumn.Types.TEXT)
		    public static final String KEY = "key";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String VALUE = "value";
	    }
	    
        @Table(name="downloads")
        public static class DownloaderTable extends AbstractTable {
            public static final String TABLE_NAME = "downloads";
            
            @TableColumn(isUnique=true, isIndex=true, type=TableColumn.Types.TEXT)
            public static final String DOWNLOAD_ID = "md5";//stored in the md5 column
            /**
             * url is unique and indexed like the md5 column, so each gets its own idx_*_downloads
             * index.
             */
            @TableColumn(isUnique=true, isIndex=true, type=TableColumn.Types.TEXT)
            public static final String URL = "url";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String MEDIA_TYPE = "media_type";
            @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String STATUS = "status";
            /**
             * The time columns default to -1 and size and error_cause to 0 when an insert omits
             * them.
             */
            @TableColumn(type=TableColumn.Types.INTEGER, defaultValue="-1", hasDefaultValue=true)
            public static final String CREATED_TIME = "created_time";
            @TableColumn(type=TableColumn.Types.INTEGER, defaultValue="-1", hasDefaultValue=true)
            public static final String EXPIRY_DATE = "expiry_date";
            @TableColumn(type=TableColumn.Types.INTEGER, defaultValue="0", hasDefaultValue=true)
            public static final String SIZE = "size";
            @TableColumn(type=TableColumn.Types.INTEGER, defaultValue="0", hasDefaultValue=true)
            public static final String ERROR_CAUSE = "error_cause";
            @TableColumn(type=TableColumn.Types.INTEGER, defaultValue="-1", hasDefaultValue=true)
            public static final String MODIFIED_TIME = "modified_time";
        }  

        /**
         * Only place_id is constrained; no column here requests an index.
         */
        @Table(name="places")
	    public static class PlacesTable extends AbstractTable {
	    	public static final String TABLE_NAME = "places";	    	

		    @TableColumn(isUnique=true, type=TableColumn.Types.TEXT)
		    public static final String PLACE_ID = "place_id";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String NAME = "name";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String PHOTO_URL = "photo_url";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String MAP_URL = "map_url";
		    /**
		     * Receives checkin-data distances through PLACESCOLUMNSMAP.
		     */
		    @TableColumn(type=TableColumn.Types.INTEGER)
		    public static final String LOCATION_DISTANCE = "loc_distance";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_CROSS_STREET = "loc_crossStreet";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_LAT = "loc_lat";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_LNG = "loc_lng";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_ADDRESS = "loc_address";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_CITY = "loc_city";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_COUNTRY = "loc_country";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_STATE = "loc_state";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION_POSTAL_CODE = "loc_postal_code";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATION_SPECIALS = "loc_specials";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String CAT_ID = "cat_id";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String CAT_NAME = "cat_name";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String CAT_URL = "cat_url";
            @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String STATS_CHECKINS_COUNT = "stats_checkinsCount";
            @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String NUM_HERENOW_PEOPLE = "num_herenow_people";
            @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String NUM_HERENOW_FRIENDS = "num_herenow_friends";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String NETWORK = "network";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String HERENOW_PEOPLE = "herenow_people";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATIONTYPE = "locationType";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATIONGEOMETRY = "locationGeometry";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATIONGEOMETRYTYPE = "locationGeometryType";
	    }

        /**
         * uid is already UNIQUE on its own, and the additional statement also adds a unique index
         * over (uid, ntype).
         */
        @Table(name="user", additionalCreateStatements={"CREATE UNIQUE INDEX user_index ON user (uid, ntype)"})
	    public static class UserTable extends AbstractTable {
	    	public static final String TABLE_NAME = "user";	    	
	
		    // Generates "uid  INTEGER NOT NULL UNIQUE" plus the index idx_uid_user.
		    @TableColumn(isUnique=true, isNotNull=true, type=TableColumn.Types.INTEGER, isIndex=true)
		    public static final String UID = "uid";
		    // The single quotes inside the default make it a SQL text literal in the generated
		    // DEFAULT clause.
		    @TableColumn(isNotNull=true, defaultValue="'com.tellerix.android.facebook'", hasDefaultValue=true, type=TableColumn.Types.TEXT)
		    public static final String NETWORK_TYPE = "ntype";
		    @TableColumn(type=TableColumn.Types.INTEGER, isIndex=true)
		    public static final String CONTACT_ID = "cid";
		    @TableColumn(type=TableColumn.Types.INTEGER)
		    public static final String PROFILE_UPDATE_TIME = "profile_update_time";
		    @TableColumn(type=TableColumn.Types.TEXT, isIndex=true)
		    public static final String NAME = "name";
		    @TableColumn(type=TableColumn.Types.TEXT, isIndex=true)
		    public static final String FIRST_NAME = "first_name";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String MIDDLE_NAME = "middle_name";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LAST_NAME = "last_name";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String PIC = "pic";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String PIC_SQUARE = "pic_square";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String PIC_SMALL = "pic_small";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String PIC_BIG = "pic_big";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String TIMEZONE = "timezone";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String BIRTHDAY = "birthday";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String BIRTHDAY_DATE = "birthday_date";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String SEX = "sex";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String HOMETOWN = "hometown_location";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String LOCATION = "current_location";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String POLITICAL = "political";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String ABOUT_ME = "about_me";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String NETWORKS = "affiliations";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String ACTIVITIES = "activities";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String WORK = "work_history";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String INTERESTS = "interests";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String WEBSITE = "website";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String MOVIES = "movies";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String BOOKS = "books";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String QUOTES = "quotes";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String TV = "tv";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String RELIGION = "religion";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String RELATIONSHIP_STATUS = "relationship_status";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String RANK = "rank";

            // Holds key names only and has no annotations. STRUCT_NAME has the same text as the
            // WORK column name, "work_history".
            public final class Work {
                public static final String STRUCT_NAME = "work_history";
                
                public static final String COMPANY_NAME = "company_name";
                public static final String POSITION = "position";
                public static final String START_DATE = "start_date";
                public static final String END_DATE = "end_date";
                public static final String DESCRIPTION = "description";
                
                /**
                 * Key names nested under Work, with STRUCT_NAME "location".
                 */
                public final class Location {
                    public static final String STRUCT_NAME = "location";
                    
                    public static final String CITY = "city";
                    public static final String STATE = "state";
                }
            }

            // CURRENT_LOCATION_NAME and HOMETOWN_LOCATION_NAME have the same text as the LOCATION
            // and HOMETOWN column names.
            public final class Location {
                public static final String CITY = "city";
                public static final String COUNTRY = "country";
                public static final String ID = "id";
                public static final String NAME = "name";
                public static final String STATE = "state";
                public static final String ZIP = "zip";
                public static final String CURRENT_LOCATION_NAME = "current_location";
                public static final String HOMETOWN_LOCATION_NAME = "hometown_location";
            }
	    }

	    /**
	     * Uses generic data1/data2 column names; the Java field names give their meaning.
	     */
	    @Table(name="social_contact_data")
		public static class SocialContactData extends AbstractTable {
	    	public static final String TABLE_NAME = "social_contact_data";
	    	
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String SEX = "data1";
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String PIC_URL = "data2";
		    
		}

        /**
         * ANDR_CONTACT_ID ("contact_id") and CONTACT_ID ("checkin_contact_id") are two separate
         * columns.
         */
        @Table(name="social_checkin_data")
        public static class SocialCheckinData extends AbstractTable {
            public static final String TABLE_NAME = "social_checkin_data";
            
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String ANDR_CONTACT_ID = "contact_id";
		    @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATIONEXTERNALID = "data1";
		    @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATIONNAME = "data2";
		    @TableColumn(type=TableColumn.Types.TEXT)
            public static final String LOCATIONSOURCE = "data3";
		    /**
		     * Declared INTEGER, but fillContentValues always puts values as strings.
		     */
		    @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String DISTANCEINMILES = "data4";
		    @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String TIMESTAMP = "data5";
		    @TableColumn(type=TableColumn.Types.INTEGER)
            public static final String CHECKINCOUNT = "data6";
		    @TableColumn(type=TableColumn.Types.TEXT)
            public static final String MESSAGE = "data7";
		    @TableColumn(type=TableColumn.Types.TEXT)
		    public static final String EVENTTYPE = "data8";
		    

		    @TableColumn(type=TableColumn.Types.TEXT)
            public static final String CONTACT_ID = "checkin_contact_id";

        }

	    @Table(name="social_content")
		public static class SocialContent extends AbstractTable {
	    	public static final String TABLE_NAME = "social_content";
	    	
		    /**
		     * social_id is the only unique column, so a duplicate social id violates the
		     * constraint.
		     */
		    @TableColumn(isUnique=true, type=TableColumn.Types.TEXT)
	    	public static final String SOCIAL_ID = "social_id";
		    @TableColumn(type=TableColumn.Types.INTEGER)
	    	public static final String CONTACT_ID = "contact_id";
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String SOCIAL_SOURCE = "social_source";
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String MEDIA_URL = "media_url";
		    @TableColumn(type=TableColumn.Types.INTEGER)
	    	public static final String DATE = "date";
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String MESSAGE = "message";
		    @TableColumn(type=TableColumn.Types.INTEGER)
	    	public static final String COMMENT = "comment";
		    @TableColumn(type=TableColumn.Types.INTEGER)
	    	public static final String LIKE = "like";
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String POST_TYPE = "post_type";
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String PLACE_ID = "place_id";
		    /**
		     * This column is named "name", the same as PlacesTable.NAME, so a join of the two
		     * tables has two "name" columns.
		     */
		    @TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String PLACE_NAME = "name";
	        @TableColumn(type=TableColumn.Types.TEXT)
	        public static final String DESCRIPTION = "description";
	        @TableColumn(type=TableColumn.Types.TEXT)
	        public static final String THUMB_URL = "mediathumb_url";
            @TableColumn(type=TableColumn.Types.TEXT)
            public static final String METADATA = "metadata";
	        /**
	         * tagged defaults to 0 when an insert omits it.
	         */
	        @TableColumn(defaultValue="0", hasDefaultValue=true, type=TableColumn.Types.INTEGER)
	        public static final String TAGGED = "tagged";
	        
	        @TableColumn(defaultValue="0", hasDefaultValue=true, type=TableColumn.Types.INTEGER)
	        public static final String VIEWEDINMESSAGINGAPP = "viewed_in_messaging_app";
	        /**
	         * These int constants carry no annotation, so they are values for the column above and
	         * not columns themselves.
	         */
	        public static final int VIEWEDINMESSAGINGAPP_TRUE_VALUE = 1;
	        public static final int VIEWEDINMESSAGINGAPP_FALSE_VALUE = 0;
	        
	        @TableColumn(type=TableColumn.Types.INTEGER)
	        public static final String LASTMODIFIED = "last_modified";
	        
	        /**
	         * hasliked has no default, so a row inserted without it holds NULL rather than
	         * HASLIKED_FALSE_VALUE.
	         */
	        @TableColumn(type=TableColumn.Types.INTEGER)
	        public static final String HASLIKED = "hasliked";
	        public static final int HASLIKED_TRUE_VALUE = 1;
	        public static final int HASLIKED_FALSE_VALUE = 0;
		}
	    
	    /**
	     * Every column, including the id lists and URL lists, is TEXT, so any list has to be
	     * flattened into a single string before it is stored.
	     */
	    @Table(name="socialposts")
	    public static class SocialPosts extends AbstractTable {
	    	public static final String TABLE_NAME = "socialposts";
	    	
	    	@TableColumn(isUnique=true, type=TableColumn.Types.TEXT)
	    	public static final String POST_ID = "post_id";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String CONTACT_ID = "contact_id";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String ACTOR_ID = "actor_id";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String ACTOR_SOURCE = "actor_source";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String LIKES_IDS = "likes_ids";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String COMMENTS_LIST = "comments_list";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String TAGGED_IDS = "tagged_ids";
	    	@TableColumn(type=TableColumn.Types.TEXT)
	    	public static final String BITMAP_URLS = "bitmap_urls";
	    }
	    
	    /**
	     * RUNTIME retention is required because SocialTables reads the annotation reflectively;
	     * otherwise getAnnotation returns null and no table registers.
	     */
	    @Retention(RetentionPolicy.RUNTIME)
	    protected @interface Table {
	        String name();
	        /**
	         * Defaults to an empty array, so most tables contribute no extra statements.
	         */
	        String[] additionalCreateStatements() default {};
	    }

	    /**
	     * Also needs RUNTIME retention, or every field would be skipped when the registry is built
	     * and when SQL is generated.
	     */
	    @Retention(RetentionPolicy.RUNTIME)
	    protected @interface TableColumn {
	    	enum Types {
	    		INTEGER, TEXT, BLOB
	    	}
	    	boolean isPrimary() default false;
	    	boolean isNotNull() default false;
	    	boolean isUnique() default false;
	    	boolean isIndex() default false;
	        /**
	         * Kept separate from defaultValue so that the empty default string never emits a
	         * DEFAULT clause by itself.
	         */
	        boolean hasDefaultValue() default false;
	        String defaultValue() default "";
	    	Types type();
	    }
	}

	public enum SocialContactOperation
	{
		SOCIAL_CONTACT_OP_MERGE, SOCIAL_CONTACT_OP_SPLIT, SOCIAL_CONTACT_OP_SET_MAIN, SOCIAL_CONTACT_OP_UPDATE;
		
		/**
		 * Matching is exact and case-sensitive; null or any other text throws
		 * IllegalArgumentException, e.g. "invalid value: null". SOCIAL_CONTACT_OP_UPDATE is parsed
		 * from "setUpdate", not "update".
		 */
		public static SocialContactOperation fromString(String src)
		{
			SocialContactOperation operation;
			if ("merge".equals(src))
			{
				operation = SOCIAL_CONTACT_OP_MERGE;
			}
			else if ("split".equals(src))
			{
				operation = SOCIAL_CONTACT_OP_SPLIT;
			}
			else if ("setMain".equals(src))
			{
				operation = SOCIAL_CONTACT_OP_SET_MAIN;
			}
			else if ("setUpdate".equals(src))
			{
				operation = SOCIAL_CONTACT_OP_UPDATE;
			}
			else
			{
				throw new IllegalArgumentException("invalid value: " + src);
			}
			return operation;
		}
		
		/**
		 * The inverse of fromString, so fromString(op.toString()) returns op for each of the four
		 * constants. Enum.valueOf still uses name(), so valueOf("merge") throws.
		 */
		@Override
		public String toString()
		{
			String string;
			switch (this)
			{
				case SOCIAL_CONTACT_OP_MERGE:
					string = "merge";
					break;
				case SOCIAL_CONTACT_OP_SPLIT:
					string = "split";
					break;
				case SOCIAL_CONTACT_OP_SET_MAIN:
					string = "setMain";
					break;
				case SOCIAL_CONTACT_OP_UPDATE:
					string = "setUpdate";
					break;
				default:
					
					string = "";
			}
			
			return string;
		}
	}
	
}
