/*
 * Exposes the location database and its cached files to other components through content URIs
 * under one authority. A static UriMatcher maps each URI to a code, and every ContentProvider
 * method switches on that code. Table work goes to INQFourSquareDB, while lock files and cached
 * folders go to INQFacebookFS. onCreate opens the single database instance that every later call
 * shares, and applyBatch wraps a whole batch in one transaction on it. Change notifications are
 * sent only when a call reports rows changed or inserted.
 */
package com.tellerix.android.foursquare.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.tellerix.android.facebook.data.INQFacebookFS;
import com.tellerix.android.foursquare.data.INQFourSquareDB;
import com.tellerix.android.foursquare.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class INQFourSquareContentProvider extends ContentProvider
{
   private static final String       TAG                   = INQFourSquareContentProvider.class.getSimpleName();

   private static final int          NEARBY                = 100;
   private static final int          VENUE_PHOTO           = 200;
   private static final int          DOWNLOAD_LOCK         = 300; 
   private static final int          VENUE_SPECIALS        = 400;
   private static final int          VENUE_CAT             = 500;
   private static final int          HERENOW               = 600;

   private static final int          LOGOUT_AND_CLEAN      = 900; 

   
   private static final UriMatcher   sURIMatcher           = new UriMatcher( UriMatcher.NO_MATCH );

   public static final String        CONTENT_ITEM_TYPE     = "vnd.android.cursor.item/vnd.google.note";
   public static final String        CONTENT_TYPE          = "vnd.android.cursor.dir/vnd.google.note";
   private static final boolean      DEBUG                 = false;
   private INQFourSquareDB           mINQFourSquareDB;
   private INQFacebookFS             mINQFacebookFS;   

   /**
    * super.applyBatch calls this provider's insert, update and delete for each operation, so they
    * all run inside one transaction. If any operation throws, setTransactionSuccessful is skipped,
    * and endTransaction in finally rolls every change back.
    */
   @Override
   public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
         throws OperationApplicationException {
       ContentProviderResult[] results;
       try {
           mINQFourSquareDB.beginTransaction();
           results = super.applyBatch(operations);
           mINQFourSquareDB.setTransactionSuccessful();
       } finally {
    	   mINQFourSquareDB.endTransaction();
       }
       return results;
   }   
   
   
   
   /**
    * Each "lock" path maps to DOWNLOAD_LOCK, whatever folder it is under. HERENOW matches both the
    * folder and a single item below it. A "*" matches exactly one path segment.
    */
   static
   {
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "nearby/", NEARBY );
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/photo/*", VENUE_PHOTO );
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/photo/*/lock", DOWNLOAD_LOCK);
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/specials/", VENUE_SPECIALS );
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/category/*", VENUE_CAT );
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/category/*/lock", DOWNLOAD_LOCK );
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/herenow/", HERENOW);
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/herenow/*", HERENOW);
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "venue/herenow/*/lock", DOWNLOAD_LOCK );
      sURIMatcher.addURI( "com.tellerix.android.foursquare.provider", "logout/", LOGOUT_AND_CLEAN);      
   }

   /**
    * Opens the database once for the provider's lifetime, because every other method uses
    * mINQFourSquareDB without opening it. It also creates the cache folders that openFile writes
    * into.
    */
   @Override
   public boolean onCreate()
   {

      mINQFacebookFS = new INQFacebookFS( getContext() );
      mINQFourSquareDB = new INQFourSquareDB( getContext() );
      mINQFourSquareDB.open();

      // Create cache directories if not existing yet
      File dir = new File( getContext().getFilesDir().getPath() + "/venue/photo/" );
      dir.mkdirs();
      dir = new File( getContext().getFilesDir().getPath() + "/venue/category/" );
      dir.mkdirs();      
      dir = new File( getContext().getFilesDir().getPath() + "/venue/herenow/" );
      dir.mkdirs();      

      return true;
   }

   /**
    * For VENUE_PHOTO, selection is taken as a raw place ID rather than an SQL clause, and an empty
    * selection removes all media. The VENUE_PHOTO, VENUE_CAT and HERENOW branches leave
    * rowsDeleted at 0, so they send no notification. An unmatched URI returns -1.
    */
   @Override
   public int delete( Uri uri, String selection, String[] selectionArgs )
   {

      int rowsDeleted = 0;

      switch( sURIMatcher.match( uri ) )
      {
         case NEARBY:
            rowsDeleted = mINQFourSquareDB.deleteAllNearby();
            break;

         case VENUE_PHOTO:
            
            if( TextUtils.isEmpty( selection ) )
            {
               mINQFourSquareDB.deleteAllNearbyMedia();
            }
            else
            {
               mINQFourSquareDB.deleteNearbyMedia( selection );
            }            
           
            break;
         case VENUE_CAT:
            mINQFacebookFS.deleteRecursive(uri.getPath());
            break;
         case VENUE_SPECIALS:
            rowsDeleted = mINQFourSquareDB.deleteAllNearbySpecials();
            break;
         case HERENOW:
             mINQFourSquareDB.deleteAllNearbyHerenow();
             break;

         case DOWNLOAD_LOCK:
            rowsDeleted = mINQFacebookFS.deleteLockFile( uri.getPath() );
            break;
         case LOGOUT_AND_CLEAN:
        	rowsDeleted = this.performLogoutAndCleanup();
        	break;
         default:
            return -1;

      }

      // Notifies observers registered against this provider that the data
      // changed.
      if( rowsDeleted > 0 )
         getContext().getContentResolver().notifyChange( uri, null );

      return rowsDeleted;
   }
   
	/**
	 * Calls cleanDatabase, which clears here-now rows and files, and always returns 1. That value
	 * makes delete notify observers of the logout URI.
	 */
	public int performLogoutAndCleanup() {
        mINQFourSquareDB.cleanDatabase();
	return 1;
	
	}


   /**
    * Only list-style codes have a type. Lock and logout URIs, like unknown ones, throw.
    */
   @Override
   public String getType( Uri uri )
   {
      switch( sURIMatcher.match( uri ) )
      {
         case NEARBY:
         case VENUE_PHOTO:
         case VENUE_SPECIALS:
         case VENUE_CAT:
         case HERENOW:
            return CONTENT_TYPE;
         default:
            throw new IllegalArgumentException( "Unknown URI " + uri );
      }
   }

   /**
    * result stays -1 unless a table insert runs, and replace returns -1 on failure, so a
    * notification is sent only for a successful nearby, specials or here-now insert. A photo
    * insert is followed by trimming old media and returns the URI it was given. An unmatched URI
    * returns null.
    */
   @Override
   public Uri insert( Uri uri, ContentValues values )
   {

      long result = -1;
      Uri newUri = null;

      switch( sURIMatcher.match( uri ) )
      {
         case NEARBY:
            result = mINQFourSquareDB.addNearby( values );
            newUri = UriUtils.buildNearbyUri();
            break;

         case VENUE_PHOTO:
         {
            mINQFourSquareDB.addNearbyMedia ( values );
            mINQFourSquareDB.deleteOldNearbyMedia();            
            newUri = uri;
         }
         break;
         
         case VENUE_SPECIALS:
            result = mINQFourSquareDB.addNearbySpecials(values);
            newUri = UriUtils.buildNearbySpecialsUri();
            break;
         case HERENOW:
             result = mINQFourSquareDB.addNearbyHerenow(values);
             newUri = UriUtils.buildNearbyHerenowUri();
             break;

         case DOWNLOAD_LOCK:
            newUri = mINQFacebookFS.aquireLockFile( uri.getPath() );
            break;

         default:
            break;

      }

      // Notify registered ContentObservers, to refresh UI.
      if( result != -1 )
         getContext().getContentResolver().notifyChange( newUri, null );

      return newUri;
   }

   /**
    * projection and sortOrder are ignored. For VENUE_PHOTO, a non-null selectionArgs is treated as
    * a list of place IDs, and otherwise selection is a single place ID. For specials and here-now,
    * selectionArgs holds the IDs, and an empty array yields null. Unmatched URIs return null.
    */
   @Override
   public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
   {
      Cursor result = null;

      switch( sURIMatcher.match( uri ) )
      {
         case NEARBY:
            result = mINQFourSquareDB.getNearby();
            break;

         case VENUE_PHOTO:
            if( selectionArgs != null )
               result = mINQFourSquareDB.getNearbyMediaEntry( selectionArgs );
            else
               result = mINQFourSquareDB.getNearbyMediaEntry( selection );
            break;
         case VENUE_SPECIALS:
            result = mINQFourSquareDB.getNearbySpecial(selectionArgs);
            break;
         case HERENOW:
             result = mINQFourSquareDB.getNearbyHerenow(selectionArgs);
             break;
             
         case DOWNLOAD_LOCK:
            result = mINQFacebookFS.queryLockFile( uri.getPath() );
            break;
            
         default:
            break;
      }

      return result;
   }

   /**
    * selection and selectionArgs are ignored. Each table update finds its row from the ID stored
    * inside values.
    */
   @Override
   public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
   {
      int result = 0;

      switch( sURIMatcher.match( uri ) )
      {
         case NEARBY:
            result = mINQFourSquareDB.updateNearby( values );
            break;
         case VENUE_SPECIALS:
            result = mINQFourSquareDB.updateNearbySpecials( values );
            break;
         case HERENOW:
             result = mINQFourSquareDB.updateNearbyHerenow ( values );
             break;
         case VENUE_PHOTO:
            result = mINQFourSquareDB.updateNearbyMedia ( values );
            break;
         default:
            break;
      }

      // Notifies observers registered against this provider that the data
      // changed.
      if( result > 0 )
         getContext().getContentResolver().notifyChange( uri, null );

      return result;
   }

   /**
    * Maps the URI path onto the app's files folder. For example, /venue/photo/abc becomes
    * <filesDir>/venue/photo/abc. Any mode other than "rw" opens read-only, while "rw" also creates
    * the file if it is missing. Unmatched URIs return null.
    */
   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
   {
      ParcelFileDescriptor result = null;
      switch( sURIMatcher.match( uri ) )
      {
         case VENUE_CAT:
         case VENUE_PHOTO:
         case HERENOW:
         {
            File filesDir = getContext().getFilesDir();
            File file = new File( filesDir.getPath() + uri.getPath() );
            // Canonical paths resolve ".." segments, so a path such as /venue/photo/../../x that
            // leads outside filesDir is rejected here.
            if( !isInsideDirectory( filesDir, file ) )
               throw new FileNotFoundException( "Unknown URI " + uri );
            file.getParentFile().mkdirs(); // In case the parent folder doesn't yet
                                           // exist

            int imode = ParcelFileDescriptor.MODE_READ_ONLY;
            if( "r".equals( mode ) )
               imode = ParcelFileDescriptor.MODE_READ_ONLY;
            else if( "rw".equals( mode ) )
               imode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;

            result = ParcelFileDescriptor.open( file, imode );
         }
         break;
         default:
            break;
      }

      return result;
   }

   /**
    * The separator is appended to the base so that a sibling such as /data/files2 does not pass a
    * prefix check against /data/files. If a canonical path cannot be resolved, the file is treated
    * as outside the folder.
    */
   private static boolean isInsideDirectory( File dir, File file )
   {
      try
      {
         String base = dir.getCanonicalPath();
         if( !base.endsWith( File.separator ) )
            base += File.separator;
         return file.getCanonicalPath().startsWith( base );
      }
      catch( IOException e )
      {
         return false;
      }
   }
  
}
