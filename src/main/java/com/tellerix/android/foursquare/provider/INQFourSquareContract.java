/*
 * Declares the provider's tables and turns those declarations into schema at run time. When Tables
 * first loads, its static block walks the public nested classes, keeps the ones annotated with
 * @Table, and caches each one's table name and the string values of its @TableColumn constants in
 * two maps. getTables, getTableName and getTableColumns only read those caches. getCreateStatments
 * reflects over the fields again because it needs each column's type and flags, and
 * fillContentValues copies a cursor row into ContentValues by column name.
 */
package com.tellerix.android.foursquare.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tables and flags of the Foursquare provider (authority com.tellerix.android.foursquare.provider),
 * built the way INQFacebookContract builds the Facebook ones: each table is a nested class whose
 * annotated constants name its columns.
 */
public class INQFourSquareContract {

	/** Venues asked of venues/explore per refresh, the most one call returns. */
	public static final int NEARBY_LIMIT = 50;
	/** Venue photos kept once the table has grown past NEARBY_MEDIA_HARD_LIMIT. */
	public static final int NEARBY_MEDIA_LIMIT = 100;
	public static final int NEARBY_MEDIA_HARD_LIMIT = 125;

	/**
	 * The flags are bits to be combined with |: DATA_NO_FLAGS is 0, DATA_FORCE_REFRESH is 1 and
	 * DATA_NO_CACHE is 2, so both together make 3.
	 */
	public static final short DATA_NO_FLAGS = 0;
	/** Refresh the provider from the web before reading it. */
	public static final short DATA_FORCE_REFRESH = 1 << 0;
	/** Read the web directly, leaving the provider alone. */
	public static final short DATA_NO_CACHE = 1 << 1;

	/**
	 * Holds two caches keyed by table class, filled only by the static initializer below; no other
	 * code here puts into them.
	 */
	public static final class Tables {
		/**
		 * Column names per table class, stored as the constants' values (for example
		 * "loc_crossStreet") rather than the Java field names.
		 */
		private static final HashMap<Class<? extends AbstractTable>, HashSet<String>> tableFields = new HashMap<Class<? extends AbstractTable>, HashSet<String>>();
		private static final HashMap<Class<? extends AbstractTable>, String> tableNames = new HashMap<Class<? extends AbstractTable>, String>();

		static {
			// getClasses returns only public member classes, so the protected annotation types are
			// never visited; AbstractTable is visited but has no @Table, so it gets neither a name
			// nor columns.
			for (Class table : Tables.class.getClasses()) {
				Table name = (Table) table.getAnnotation(Table.class);
				if (name != null) {
					tableNames.put(table, name.name());
					HashSet<String> fields = new HashSet<String>();
					// getFields also returns public fields inherited from superclasses, so every
					// table picks up AbstractTable's _ID; NearbyHerenowTable, for example, gets
					// _id, person_id, name and pic_url.
					for (Field f : table.getFields()) {
						if (f.getAnnotation(TableColumn.class) != null) {
							fields.add(getFieldValue(f));
						}
					}
					tableFields.put(table, fields);
				}
			}
		}

		/**
		 * Reads a static constant by passing null as the instance; an access failure becomes an
		 * unchecked exception, so the static initializer can call this without a try block.
		 */
		private static String getFieldValue(Field f) {
			try {
				return String.valueOf(f.get(null));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		public static Set<Class<? extends AbstractTable>> getTables() {
			return tableNames.keySet();
		}

		public static String getTableName(Class<? extends AbstractTable> c) {
			return tableNames.get(c);
		}

		/** A fresh copy: callers remove "_id" from it. */
		public static Set<String> getTableColumns(Class<? extends AbstractTable> c) {
			// A class without @Table has no entry, and the copy constructor then throws
			// NullPointerException.
			return new HashSet<String>(tableFields.get(c));
		}

		/** The CREATE TABLE statement followed by one CREATE INDEX per indexed column. */
		public static List<String> getCreateStatments(Class<? extends AbstractTable> c) {
			// Reflects over the fields again instead of using the cached names, because the
			// statement needs each column's type, key and index flags.
			String tableName = getTableName(c);
			List<String> statments = new ArrayList<String>();
			List<String> indexes = new ArrayList<String>();
			StringBuilder builder = new StringBuilder("CREATE TABLE " + tableName + " (");
			// getFields returns fields in no particular order, so the column order in the
			// statement can differ from the order of declaration.
			for (Field f : c.getFields()) {
				TableColumn column = f.getAnnotation(TableColumn.class);
				if (column == null) {
					continue;
				}
				String name = getFieldValue(f);
				// A column with no type given becomes TEXT, so this appends "name TEXT", or
				// "num_herenow_people INTEGER" where INTEGER is set.
				builder.append(name).append(' ').append(column.type());
				// Because of the else-if, a column marked both primary and unique gets only
				// PRIMARY KEY.
				if (column.isPrimary()) {
					builder.append(" PRIMARY KEY");
				} else if (column.isUnique()) {
					builder.append(" UNIQUE");
				}
				if (column.isIndex()) {
					// Putting the table name in the index name keeps it distinct where two tables
					// share a column: place_id gives idx_place_id_nearby and
					// idx_place_id_nearbymedia.
					indexes.add("CREATE INDEX idx_" + name + "_" + tableName + " ON " + tableName + "(" + name + ");");
				}
				builder.append(", ");
			}
			// Drops the ", " left after the last column; every table has at least _id, so there is
			// always one to remove.
			builder.setLength(builder.length() - 2);
			// The CREATE TABLE goes first because the CREATE INDEX statements after it refer to
			// the table and are run in list order.
			statments.add(builder.append(");").toString());
			statments.addAll(indexes);
			return statments;
		}

		/** Copies the named columns the cursor row has into values, a null as "". */
		public static void fillContentValues(ContentValues values, Iterator<String> columns, Cursor cursor) {
			// Cleared first so columns from a previous row don't carry over when the same values
			// object is reused.
			values.clear();
			while (columns.hasNext()) {
				String column = columns.next();
				// getColumnIndex gives -1 for a name the cursor lacks, and such a column is left
				// out rather than written as empty.
				int index = cursor.getColumnIndex(column);
				if (index != -1) {
					// Every value is put as a string, INTEGER columns included.
					values.put(column, cursor.isNull(index) ? "" : cursor.getString(index));
				}
			}
		}

		/**
		 * Base of every table; its _ID is the only column marked primary, so each table starts
		 * with "_id INTEGER PRIMARY KEY".
		 */
		public static abstract class AbstractTable {
			@TableColumn(type = TableColumn.Types.INTEGER, isPrimary = true)
			public static final String _ID = BaseColumns._ID;
		}

		/**
		 * Runtime retention is required because the static block and getCreateStatments read these
		 * annotations by reflection, which cannot see annotations kept only in the class file.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		protected @interface Table {
			String name();
		}

		@Retention(RetentionPolicy.RUNTIME)
		protected @interface TableColumn {
			public enum Types {
				INTEGER, TEXT
			}

			Types type() default Types.TEXT;

			boolean isPrimary() default false;

			boolean isUnique() default false;

			boolean isIndex() default false;
		}

		/** Venues around the last location (venues/explore rows), one per place_id. */
		@Table(name = "nearby")
		public static class NearbyTable extends AbstractTable {
			/**
			 * Unique and indexed, so each venue appears once and rows are found by place_id.
			 */
			@TableColumn(isUnique = true, isIndex = true)
			public static final String PLACE_ID = "place_id";
			@TableColumn
			public static final String NAME = "name";
			@TableColumn
			public static final String PHOTO_URL = "photo_url";
			@TableColumn
			public static final String MAP_URL = "map_url";
			@TableColumn
			public static final String CAT_NAME = "cat_name";
			@TableColumn
			public static final String CAT_ID = "cat_id";
			@TableColumn
			public static final String CAT_URL = "cat_url";
			@TableColumn
			public static final String LOC_ADDRESS = "loc_address";
			@TableColumn
			public static final String LOC_CITY = "loc_city";
			@TableColumn
			public static final String LOC_STATE = "loc_state";
			@TableColumn
			public static final String LOC_COUNTRY = "loc_country";
			@TableColumn
			public static final String LOC_POSTAL_CODE = "loc_postal_code";
			@TableColumn
			public static final String LOC_CROSS_STREET = "loc_crossStreet";
			@TableColumn
			public static final String LOC_DISTANCE = "loc_distance";
			@TableColumn
			public static final String LOC_LAT = "loc_lat";
			@TableColumn
			public static final String LOC_LNG = "loc_lng";
			@TableColumn
			public static final String LOC_SPECIALS = "loc_specials";
			@TableColumn
			public static final String STATS_CHECKINS_COUNT = "stats_checkinsCount";
			/**
			 * Only the two here-now counts are INTEGER; every other column of this table defaults
			 * to TEXT.
			 */
			@TableColumn(type = TableColumn.Types.INTEGER)
			public static final String NUM_HERENOW_PEOPLE = "num_herenow_people";
			@TableColumn(type = TableColumn.Types.INTEGER)
			public static final String NUM_HERENOW_FRIENDS = "num_herenow_friends";
			@TableColumn
			public static final String HERENOW_PEOPLE = "herenow_people";
		}

		/** Specials of the nearby venues, one per spec_id. */
		@Table(name = "nearbyspecials")
		public static class NearbySpecialsTable extends AbstractTable {
			/**
			 * Unique and indexed, so each special is stored once under its spec_id.
			 */
			@TableColumn(isUnique = true, isIndex = true)
			public static final String SPEC_ID = "spec_id";
			@TableColumn
			public static final String SPEC_TYPE = "spec_type";
			@TableColumn
			public static final String SPEC_TITLE = "spec_title";
			@TableColumn
			public static final String SPEC_MESSAGE = "spec_message";
			@TableColumn
			public static final String SPEC_DESCRIPTION = "spec_description";
			@TableColumn
			public static final String SPEC_FINEPRINT = "spec_fineprint";
			@TableColumn
			public static final String SPEC_ISUNLOCK = "spec_isunlock";
			@TableColumn
			public static final String SPEC_STATE = "spec_state";
			@TableColumn(type = TableColumn.Types.INTEGER)
			public static final String SPEC_PROGRESS = "spec_progress";
			@TableColumn
			public static final String SPEC_PROGDESC = "spec_progdesc";
			@TableColumn(type = TableColumn.Types.INTEGER)
			public static final String SPEC_MINUTES_UNLOCK = "spec_minutes_unlock";
			@TableColumn(type = TableColumn.Types.INTEGER)
			public static final String SPEC_TARGET = "spec_target";
			@TableColumn
			public static final String ICON_URL = "icon_url";
		}

		/** People checked in at the nearby venues, one per person_id. */
		@Table(name = "nearbyherenow")
		public static class NearbyHerenowTable extends AbstractTable {
			@TableColumn(isUnique = true, isIndex = true)
			public static final String PERSON_ID = "person_id";
			@TableColumn
			public static final String NAME = "name";
			@TableColumn
			public static final String PIC_URL = "pic_url";
		}

		/** Downloaded venue photos (files under venue/photo/), one per place_id. */
		@Table(name = "nearbymedia")
		public static class NearbyMediaTable extends AbstractTable {
			/**
			 * Unique here as in NearbyTable, so each venue has at most one stored photo row.
			 */
			@TableColumn(isUnique = true, isIndex = true)
			public static final String PLACE_ID = "place_id";
			@TableColumn
			public static final String PHOTO_URL = "photo_url";
			@TableColumn
			public static final String MEDIA_URI = "media_uri";
			@TableColumn
			public static final String CREATED_TIME = "created_time";
			@TableColumn
			public static final String MODIFIED_TIME = "modified_time";
		}
	}
}
