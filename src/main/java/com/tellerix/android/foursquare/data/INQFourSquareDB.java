/*
 * Stores the app's location-based data in a local SQLite database: nearby places, their media,
 * specials and here-now people, each in its own table with add, update, query and delete helpers.
 * A caller must call open() before any other method, since every helper uses the database handle
 * that open() obtains. The nested open helper builds the schema from the table classes listed by
 * INQFourSquareContract. Delete helpers for media and here-now rows also pass a matching path
 * under "venue/" to the file helper, so stored rows and cached files stay in step.
 */
package com.tellerix.android.foursquare.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.INQFacebookFS;
import com.tellerix.android.foursquare.provider.INQFourSquareContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class INQFourSquareDB
{
   private INQFourSquareDBOpenHelper        mDBOpenHelper;
   private final Context                    mContext;
   private SQLiteDatabase                   mSQLiteDB;
   /**
    * Used unless the two-argument constructor receives a non-empty name.
    */
   private String                           mDBName    = "INQFourSquare.db";
   private INQFacebookFS                    mFSHelper;

   private static final String TAG =                   INQFourSquareDB.class.getSimpleName();
   
   public INQFourSquareDB( Context context )
   {
      mContext = context;
      mFSHelper = new INQFacebookFS(context);      
   }

   public INQFourSquareDB( Context context, String dbName )
   {
      mContext = context;
      mFSHelper = new INQFacebookFS(context);
      if( !TextUtils.isEmpty( dbName ) )
      {
         mDBName = dbName;
      }
   }

   public INQFourSquareDB open() throws SQLException
   {
      // Schema version 11. Raising this number makes the platform call onUpgrade on the next open,
      // which drops every table, so all stored rows are lost.
      mDBOpenHelper = new INQFourSquareDBOpenHelper( mContext, mDBName, null, 11 );
      mSQLiteDB = mDBOpenHelper.getWritableDatabase();

      return this;
   }

   public void close()
   {
      mDBOpenHelper.close();
   }

   public void beginTransaction()
   {
      mSQLiteDB.beginTransaction();
   }

   /**
    * Only ends a transaction that is open, so a call without a matching beginTransaction does
    * nothing. If setTransactionSuccessful was not called first, the platform rolls the transaction
    * back.
    */
   public void endTransaction()
   {
      if( mSQLiteDB.inTransaction() )
      {
         mSQLiteDB.endTransaction();
      }
   }

   public void setTransactionSuccessful()
   {
      mSQLiteDB.setTransactionSuccessful();
   }

   public static class INQFourSquareDBOpenHelper extends SQLiteOpenHelper
   {
      public INQFourSquareDBOpenHelper( Context context, String name,
               SQLiteDatabase.CursorFactory factory, int version )
      {
         super( context, name, factory, version );
      }

      /**
       * Runs each table's create statements in turn. A Throwable is caught per table, so one
       * failing table does not stop the tables after it from being created.
       */
      @Override 
      public void onCreate(SQLiteDatabase db)
      {
         Log.d(TAG, "onCreate: ");
         
         Set<Class<? extends INQFourSquareContract.Tables.AbstractTable>> tables = INQFourSquareContract.Tables.getTables();
         for (Class<? extends INQFourSquareContract.Tables.AbstractTable> table : tables ) {
             try {
                 for( String statment: INQFourSquareContract.Tables.getCreateStatments( table ) ) {
                    Log.d(TAG, statment);
                    db.execSQL(statment);
                 }
             } catch (Throwable e) {
                 Log.e(TAG, "Can't create table " + table.getSimpleName());
             }
         }                 
      }

      /**
       * Drops every table named by the contract and then calls onCreate. The schema is rebuilt
       * from scratch, and no rows are carried over from the old version.
       */
      @Override
      public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
      {
         Log.d(TAG, "onUpgrade: " + oldVersion +" >> " + newVersion );
         
         Set<Class<? extends INQFourSquareContract.Tables.AbstractTable>> tables = INQFourSquareContract.Tables.getTables();

         for (Class<? extends INQFourSquareContract.Tables.AbstractTable> table : tables ) {
             try {
                 db.execSQL("DROP TABLE IF EXISTS " +  INQFourSquareContract.Tables.getTableName( table ));                 
             } catch (Throwable e) {
                 Log.e(TAG, "Can't create table " + table.getSimpleName());
             }
         }
         
         onCreate(db);
      }
   }
   
   public void cleanDatabase()
   {
      deleteAllNearbyHerenow();
   }

   // *******************
   // Generic table helpers
   // *******************
   protected Cursor getTableEntries( String TableName, int lim )
   {
         // A lim of zero or less means no LIMIT clause. For example, lim 5 returns at most five
         // rows, and lim -1 returns them all.
         return  (lim <= 0) ?
                 mSQLiteDB.query( TableName, null, null, null, null, null, null ) :
                 mSQLiteDB.query( TableName, null, null, null, null, null, null, String.valueOf(lim));
   }

   protected int updateTableEntry( String TableName, ContentValues values, String whereClause, String[] whereArgs )
   {      
 
      return mSQLiteDB.update( TableName, values, whereClause, whereArgs );
   }

   protected int deleteTableEntries( String TableName )
   {
      // The "1" clause matches every row, so the return value is the count of rows removed.
      return mSQLiteDB.delete( TableName, "1", null );
   }

   public long addNearby( ContentValues values )
   {
      // replace() inserts the row or overwrites one with a conflicting key. It returns the new row
      // ID, or -1 on error.
      return mSQLiteDB.replace( "nearby", "", values );
   }
   
   public int updateNearby( ContentValues values )
   {
      // The row to change is found by the place_id held in values itself, so values must contain
      // place_id.
      return updateTableEntry( "nearby", values, "place_id = ?", new String[] { values.getAsString( "place_id" ) } );
   }

   public Cursor getNearby()
   {
      return getNearby(INQFourSquareContract.NEARBY_LIMIT);
   }
   
   public Cursor getNearby(int lim)
   {
      return getTableEntries( "nearby", lim );
   }

   public int deleteAllNearby()
   {
      return deleteTableEntries( "nearby" );
   }

   
   private void PrintMediaRow(String ID)
   {
      Cursor mCursor = mSQLiteDB.query( "nearbymedia", null, "place_id = ?", new String[] { ID }, null, null, null);
      mCursor.moveToFirst();
      
      Log.d(TAG, "ST1 NM: " +
               mCursor.getString(mCursor.getColumnIndex("place_id"))+ " " + 
               mCursor.getString(mCursor.getColumnIndex("photo_url"))+ " " + 
               mCursor.getString(mCursor.getColumnIndex("media_uri"))+ " " +
               mCursor.getString(mCursor.getColumnIndex("created_time"))+ " " +
               mCursor.getString(mCursor.getColumnIndex("modified_time")) );
      
      mCursor.close();
      
   }
   
   public long addNearbyMedia( ContentValues values )
   {
      return mSQLiteDB.replace( "nearbymedia", "", values );
   }
   
   public int updateNearbyMedia( ContentValues values )
   {
      return updateTableEntry( "nearbymedia", values, "place_id = ?", new String[] { values.getAsString( "place_id" ) } );
   }
   
   public Cursor getNearbyMediaEntry( String ID )
   {
      return mSQLiteDB.query( "nearbymedia", null, "place_id = ?", new String[] { ID }, null, null, null);
   }

   public Cursor getNearbyMediaEntry( String[] IDs )
   {
      Cursor result = null;
      // Builds a literal IN list from quoted IDs. For example, {"a","b"} becomes place_id IN
      // ('a','b') once the trailing comma is cut. An empty array returns null without querying.
      String whereString = "place_id IN (";
      if( IDs.length > 0 )
      {
         for( String ID : IDs )
            whereString += sqlQuote( ID ) + ",";

         whereString = whereString.substring( 0, whereString.length() - 1 ); // Trim
                                                                           // ,
         whereString += ")";

         result = mSQLiteDB.query( "nearbymedia", null, whereString, null, null, null, null );
      }

      return result;
   }

   public int deleteAllNearbyMedia()
   {
      mFSHelper.deleteRecursive("venue/photo/");
      return deleteTableEntries( "nearbymedia" );
   }

   public int deleteNearbyMedia( String placeID )
   {
      mFSHelper.deleteRecursive("venue/photo/"+placeID);      
      return mSQLiteDB.delete( "nearbymedia", "place_id = ?",  new String[] { placeID } );   
   }
   
   /**
    * Keeps the media table within its limits. It removes the cached folder of each oldest place,
    * then deletes those rows in one statement, and returns the number of rows removed (0 when
    * nothing is over the limit).
    */
   public int deleteOldNearbyMedia()
   {
      Cursor OldMedia = getOldNearbyMediaIDs();
      int result = 0;

      if( OldMedia != null && OldMedia.getCount() > 0 )
      {
         // getListFromCursor closes OldMedia when it finishes reading it.
         final String[] OldMediaIDs = getListFromCursor( OldMedia, "place_id" );
         final String   where       = "place_id IN (" + sqlStringJoin( OldMediaIDs ) + ")";

         OldMedia.close();
         
         for( String fileName: OldMediaIDs )
         {
            mFSHelper.deleteRecursive("venue/photo/"+fileName);
         }

         result = mSQLiteDB.delete( "nearbymedia", where, null );
      }
      else
      {
         if( OldMedia != null )
            OldMedia.close();
      }

      return result;
   }
   
   /**
    * Returns a cursor over the oldest place_ids only when the row count exceeds
    * NEARBY_MEDIA_HARD_LIMIT. It then trims down to NEARBY_MEDIA_LIMIT. For example, with limits
    * of 100 (hard) and 80, 101 rows select the 21 rows with the lowest modified_time. Otherwise it
    * returns null.
    */
   private Cursor getOldNearbyMediaIDs()
   {
      Cursor retCursor = null;
      Cursor c = getTableEntries( "nearbymedia", -1 );

      int count = c.getCount() - INQFourSquareContract.NEARBY_MEDIA_HARD_LIMIT;
      
      if( count > 0)
      {
        count = c.getCount() - INQFourSquareContract.NEARBY_MEDIA_LIMIT;

        retCursor = mSQLiteDB.query( "nearbymedia", 
                                        new String[] { "place_id", "modified_time" }, 
                                        null, null, null, null, 
                                        "modified_time ASC", String.valueOf(count));
      }
      
      if (c != null)
         c.close();

      return retCursor;
   }   
   
   
      
   // *******************
   // Specials table
   // *******************
   public long addNearbySpecials( ContentValues values )
   {
      return mSQLiteDB.replace( "nearbyspecials", "", values );
   }
   
   public int updateNearbySpecials( ContentValues values )
   {
      // Specials rows are keyed by spec_id, which must be present in values.
      return updateTableEntry( "nearbyspecials", values, "spec_id = ?", new String[] { values.getAsString( "spec_id" ) } );
   }

   /**
    * Same IN-list approach as getNearbyMediaEntry, but matched on spec_id. An empty array returns
    * null.
    */
   public Cursor getNearbySpecial( String[] IDs )
   {
      Cursor result = null;
      String whereString = "spec_id IN (";
      if( IDs.length > 0 )
      {
         for( String ID : IDs )
            whereString += sqlQuote( ID ) + ",";

         whereString = whereString.substring( 0, whereString.length() - 1 ); // Trim
                                                                           // ,
         whereString += ")";

         result = mSQLiteDB.query( "nearbyspecials", null, whereString, null, null, null, null );
      }

      return result;
   }

   public int deleteAllNearbySpecials()
   {
      return deleteTableEntries( "nearbyspecials" );
   }   

   // *******************
   // Herenow table
   // *******************
   public long addNearbyHerenow( ContentValues values )
   {
      return mSQLiteDB.replace( "nearbyherenow", "", values );
   }
   
   public int updateNearbyHerenow( ContentValues values )
   {
      // Here-now rows are keyed by person_id, which must be present in values.
      return updateTableEntry( "nearbyherenow", values, "person_id = ?", new String[] { values.getAsString( "person_id" ) } );
   }

   public Cursor getNearbyHerenow( String[] IDs )
   {
      Cursor result = null;
      String whereString = "person_id IN (";
      if( IDs.length > 0 )
      {
         for( String ID : IDs )
            whereString += sqlQuote( ID ) + ",";

         whereString = whereString.substring( 0, whereString.length() - 1 ); // Trim
                                                                           // ,
         whereString += ")";

         result = mSQLiteDB.query( "nearbyherenow", null, whereString, null, null, null, null );
      }

      return result;
   }

   /**
    * Clears the cached here-now folder and then every here-now row. cleanDatabase relies on this
    * for logout cleanup.
    */
   public int deleteAllNearbyHerenow()
   {
      mFSHelper.deleteRecursive("venue/herenow/");      
      return deleteTableEntries( "nearbyherenow" );
   }   
   
   
   /***********************
    * Miscellaneous 
    ***********************/
    private String[] getListFromCursor(Cursor c, String ColumnName)
    {
       
       String[] eids = null;
       if( c == null || c.getCount() == 0 )
       {
          if( c != null )
             c.close();
          return eids;
       }

       List<String> eidList = new ArrayList<String>();
       int eidColIndex = c.getColumnIndex(ColumnName);
       c.moveToFirst();

       while( !c.isAfterLast() )
       {
          eidList.add(c.getString(eidColIndex));
          c.moveToNext();
       }
       c.close();

       eids = new String[eidList.size()];
       eids = eidList.toArray(eids);
       return eids;    
    }
    
    /**
     * Joins the quoted values with commas for use inside an IN (...) clause. For example,
     * {"x","y"} gives 'x','y'.
     */
    private String sqlStringJoin(String[] listOfNewsFeedIds)
    {
       StringBuilder sb = new StringBuilder();
       boolean firstTime = true;
       for (String token: listOfNewsFeedIds)
       {
           if (firstTime)
               firstTime = false;
           else
               sb.append(",");
           sb.append(sqlQuote(token));
       }
       return sb.toString();
    }

    // Quotes a value as an SQL string literal, doubling embedded quotes
    private static String sqlQuote(String value)
    {
       // For example, it's becomes 'it''s'. A null value goes through String.valueOf and becomes
       // the literal 'null'.
       return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

   
   public int clearOperationLog()
   {
      return mSQLiteDB.delete( "operationlog", "1", null );
   }

   
   
   public boolean isDbLocked()
   {
	      // Reports true when the database is open and locked by either the calling thread or
	      // another thread.
	      return mSQLiteDB != null && (mSQLiteDB.isDbLockedByCurrentThread() || mSQLiteDB.isDbLockedByOtherThreads())?true:false ;   
   }
   
   
   /*
    * End Miscellaneous
    */
   
}
