/*
 * Exposes the app's social-network data to other components through one content provider: each
 * request URI is matched to an integer code, and that code picks an INQFacebookDB call for
 * database rows, an INQFacebookFS call for picture and lock files under the app's files directory,
 * or a hand-off to the social or downloader delegate. Most insert, update and delete paths send a
 * change notification for their URI once they change something. applyBatch instead runs a whole
 * batch in one database transaction, suppresses those per-call notifications through a per-thread
 * flag, and sends the collected ones after the commit. onCreate must run first, because it opens
 * the database and builds every helper the other methods use. Content observers registered there
 * react to changes on user, friend and favorite URIs by running contact synchronization, either on
 * the notifying thread or on a small thread pool.
 */
package com.tellerix.android.facebook.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.DBOpenHelper;
import com.tellerix.android.facebook.data.INQFacebookDB;
import com.tellerix.android.facebook.data.INQFacebookFS;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.social.merge.ContactSynchronizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 
 * The content provider managing data in database and on filesystem which accessible through URIs
 * authority:schema: content://com.tellerix.android.facebook.provider/ path: users/ - for users
 * data; path: users/# - for user where # - id of particular user
 */
public class INQFacebookContentProvider extends ContentProvider {

  /**
   * Maps paths under the provider's authority to the integer codes below. A '#' in a pattern
   * matches only a numeric segment and '*' matches any single segment, so 'users/friends' and
   * 'users/#' never collide. Unmatched URIs give NO_MATCH, which no case in the switches handles.
   */
  private static final UriMatcher  sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  @SuppressWarnings("unused")
  private static final String TAG = INQFacebookContentProvider.class.getSimpleName();
  /**
   * Reported by getType for URIs that address a set of rows; CONTENT_ITEM_TYPE below is reported
   * for URIs that address one row, such as users/# or identity/#.
   */
  public static final String CONTENT_TYPE =
      "vnd.android.cursor.dir/vnd.google.note";
  public static final String CONTENT_ITEM_TYPE =
      "vnd.android.cursor.item/vnd.google.note";

  /**
   * Opened in onCreate and handed to INQFacebookDB, both delegates and each ContactSynchronizer,
   * so all of them work on the same SQLiteDatabase object.
   */
  private SQLiteDatabase           mDb;
  private INQFacebookFS            mINQFacebookFS;
  private INQFacebookDB            mINQFacebookDB;
  /**
   * Collects and dispatches change notifications. applyBatch queues URIs in it and flushes them
   * only after the transaction ends, while single calls outside a batch send at once.
   */
  private NotificationSender  mNotificationSender;
  
  /**
   * Start as null and are set in onCreate; several switch cases test for null before forwarding a
   * social/ or downloader/ URI to them.
   */
  private INQSocialContentProviderDelegate mINQSocialDelegate = null;
  private INQDownloaderContentProviderDelegate mINQDownloaderDelegate = null;

  private FriendsContentObserver        mFriendsContentObserver;
  private FavoriteFriendsContentObserver mFavoriteFriendsContentObserver;

  /**
   * Each code only has to be unique among those registered with sURIMatcher, since the switches
   * compare the match result against them; the numeric values carry no other meaning in this
   * class.
   */
  private static final int USER_ID                 = 101;
  private static final int USERS                   = 100;
  private static final int FRIEND_ID               = 111;
  private static final int FRIENDS                 = 102;
  private static final int FRIEND                  = 103;
  private static final int CURRENT_FAVORITE_FRIENDS_IDS  = 104;
  private static final int OLD_FAVORITE_FRIENDS_IDS     = 110;
  private static final int LATEST_UPDATED_FRIENDS  = 105;
  private static final int USER_UNUSED             = 106;
  private static final int USERS_EXISTING          = 109;
  private static final int LATEST_POSTS_UPDATED_TIME    = 108;
  private static final int CURRENTUSER_ID          = 107;
  private static final int BIRTHDAYS               = 600;

  private static final int EVENTS                  = 200;
  private static final int EVENT_ID                = 201;
  private static final int EVENT_RSVP              = 202;
  private static final int EVENT_REDUNDANT         = 203;
  private static final int EVENT_MAX_UPDATE_TIME 		 = 204;	
  private static final int EVENTS_BY_LIST_OF_ID    = 205;

  private static final int MEDIA                   = 300;
  private static final int MEDIA_ID                = 301;
  private static final int MEDIA_GROUP             = 302;
  private static final int MEDIA_UNUSED            = 303;
  private static final int MEDIA_FOR_POST          = 304;

  private static final int LATEST_POSTS            = 401;
  private static final int ALL_LATEST_POSTS        = 402;
  private static final int NEWS_FEEDS              = 403;
  private static final int NEWSFEED_UNUSED           = 404;
  private static final int OLD_POSTS               = 405;
  private static final int NOT_EXISTING_POSTS      = 406;
  private static final int UPDATE_POST             = 407;
  private static final int NEWS_FEED_PAGE          = 409;

  private static final int USER_PIC                = 500;
  private static final int USER_PIC_SMALL          = 501;
  private static final int USER_PIC_BIG            = 502;
  private static final int USER_PIC_SQUARE         = 503;
  private static final int EVENT_PIC               = 504;
  private static final int EVENT_PIC_BIG           = 505;
  private static final int NEWSFEED_PIC            = 506;
  
  /**
   * One code shared by every picture path that ends in an extra 'lock' segment. Insert, query and
   * delete on it create, inspect and remove a lock keyed by the URI path, all through
   * INQFacebookFS.
   */
  private static final int DOWNLOAD_LOCK            = 550;

  private static final int OPERATION_LOG              = 800;
  private static final int LOGOUT_AND_CLEAN =801;
  private static final int SETTINGS_ID = 802;
  private static final int SETTINGS = 803;
  
  private static final int ALBUMS = 900;
  private static final int ALBUMS_COVER = 901;
  
  /**
   * Catch-all codes: any URI starting with social/ followed by one to four segments, or
   * downloader/ followed by one to three, is forwarded with its full URI to the matching delegate.
   */
  private static final int SOCIAL_DELEGATE = 1000;
  private static final int DOWNLOADER_DELEGATE = 2000;

  private static final int IDENTITIES = 112;
  private static final int IDENTITY_ID = 113;

  // /url?op_id=3289
  // /url?since=4834&limit=100&source_id=2342
  private static final int COMMENTS = 114;
  private static final int IGNORE_LIST = 115;
  private static final int PLAIN_SQL = 116;

  private static final boolean DEBUG = false;

  static {
    // Registered once when the class loads, so the pattern table is shared by every provider
    // instance.
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "settings/*", SETTINGS_ID);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "settings/", SETTINGS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "users/", USERS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "users/#", USER_ID);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "users/friends", FRIENDS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "friend/", FRIEND);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "friend/#", FRIEND_ID);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "friends/favorite/", CURRENT_FAVORITE_FRIENDS_IDS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "friends/favorite/old", OLD_FAVORITE_FRIENDS_IDS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "friends/latest_updated", LATEST_UPDATED_FRIENDS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "post/latest/updated_time/", LATEST_POSTS_UPDATED_TIME);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "users/existing", USERS_EXISTING);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "users/unused", USER_UNUSED);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "events/", EVENTS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "events/#", EVENT_ID);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "events/old", EVENT_REDUNDANT);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "events/max_update_time", EVENT_MAX_UPDATE_TIME);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "events/ids", EVENTS_BY_LIST_OF_ID);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "event/rsvp", EVENT_RSVP);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "media/", MEDIA);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "media/post/#", MEDIA_FOR_POST);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "media/#/#", MEDIA_ID);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "media/#", MEDIA_GROUP);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "media/unused/", MEDIA_UNUSED);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "post/latest", LATEST_POSTS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "post/latest/all", ALL_LATEST_POSTS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "post/latest/old/", OLD_POSTS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "posts/not_existing/", NOT_EXISTING_POSTS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "post/update/", UPDATE_POST);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "currentuser/", CURRENTUSER_ID);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "birthdays/", BIRTHDAYS);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "operation/", OPERATION_LOG);

    // Lock patterns are the picture patterns plus a 'lock' segment, so a picture and its lock
    // never match the same code: user/pic/small/7/lock is DOWNLOAD_LOCK, while user/pic/small/7 is
    // USER_PIC_SMALL.
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/medium/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/small/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/big/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/square/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "event/pic/medium/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "event/pic/big/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "newsfeed/pic/*/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "media/#/#/lock", DOWNLOAD_LOCK);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "albums/pics/*/lock", DOWNLOAD_LOCK);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/medium/#", USER_PIC);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/small/#", USER_PIC_SMALL);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/big/#", USER_PIC_BIG);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "user/pic/square/#", USER_PIC_SQUARE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "event/pic/medium/#", EVENT_PIC);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "event/pic/big/#", EVENT_PIC_BIG);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "newsfeed/pic/*", NEWSFEED_PIC);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "albums/", ALBUMS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "albums/pics/*", ALBUMS_COVER);
 
    // Both 'logout/' and 'logout/<network>' map here; delete reads the optional second segment as
    // the network type.
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "logout/", LOGOUT_AND_CLEAN);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "logout/*", LOGOUT_AND_CLEAN);
    

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "newsfeed/", NEWS_FEEDS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "newsfeed/post/*", NEWS_FEED_PAGE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "newsfeed/unused", NEWSFEED_UNUSED);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "social/*", SOCIAL_DELEGATE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "social/*/*", SOCIAL_DELEGATE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "social/*/*/*", SOCIAL_DELEGATE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "social/*/*/*/*", SOCIAL_DELEGATE);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "downloader/*", DOWNLOADER_DELEGATE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "downloader/*/*", DOWNLOADER_DELEGATE);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "downloader/*/*/*", DOWNLOADER_DELEGATE);

    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "identity/", IDENTITIES);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "identity/#", IDENTITY_ID);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "ignore_list/", IGNORE_LIST);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "comment/", COMMENTS);
    sURIMatcher.addURI("com.tellerix.android.facebook.provider", "plain_query", PLAIN_SQL);
  }

  /**
   * Runs contact synchronization directly inside onChange, so the work happens on whatever thread
   * calls it, using that thread's own ContactSynchronizer.
   */
  private class FriendsContentObserver extends ContentObserver {
    public FriendsContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      getContactSynchronizer().synchronizeContacts();
      super.onChange(selfChange);
    }
  }
  
  /**
   * Unlike FriendsContentObserver, this one queues the synchronization on mExecutorService and
   * returns at once, so the notifying thread does not wait. Each pool thread gets its own
   * ContactSynchronizer.
   */
  private class FavoriteFriendsContentObserver extends ContentObserver {
	    public FavoriteFriendsContentObserver(Handler handler) {
	      super(handler);
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	    	mExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					 getContactSynchronizer().synchronizeContacts();
				}
			});
	      super.onChange(selfChange);
	    }
	  }

  // one synchronizer per thread
  private ThreadLocal<ContactSynchronizer>    mContactsSynchronizer = new ThreadLocal<ContactSynchronizer>();
  /**
   * Per-thread flag set by applyBatch. insert, update and delete check it, so only the thread
   * running a batch skips its per-call notifications; calls on other threads keep notifying at
   * once.
   */
  private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
  /**
   * Three worker threads run favorite-friend synchronization; tasks queue up while all three are
   * busy.
   */
  private final ExecutorService	mExecutorService = Executors.newFixedThreadPool(3);
  
    /**
     * Lazily creates one ContactSynchronizer for the calling thread, bound to the provider's
     * context and mDb, so it relies on onCreate having already opened the database.
     */
    private ContactSynchronizer getContactSynchronizer() {
    	if(mContactsSynchronizer.get() == null) {
    		mContactsSynchronizer.set(new ContactSynchronizer(getContext(), mDb));
    	}
    	return mContactsSynchronizer.get();
    }
    
    /**
     * An unset ThreadLocal returns null, so a thread that never ran applyBatch counts as not
     * batching.
     */
    private boolean applyingBatch() {
    	return (mApplyingBatch.get()!=null && mApplyingBatch.get());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
    	// Stays false if super.applyBatch or the registration step throws, so a rolled-back batch
    	// sends no notifications.
    	boolean	sendNotifications = false;
    	// The transaction opens before any operation runs, so the inserts, updates and deletes
    	// that super.applyBatch dispatches back into this provider run inside it.
    	mINQFacebookDB.beginTransaction();
    	try {
    		mApplyingBatch.set(true);
    		// The base implementation calls this provider's insert, update or delete for each
    		// operation, in order. With the flag set, those calls send nothing themselves.
    		ContentProviderResult[] results = super.applyBatch(operations);
    		// Reached only if no operation threw; without this mark, endTransaction rolls the
    		// whole batch back.
    		mINQFacebookDB.setTransactionSuccessful();
    		registerUrisToNotify (operations, results);
    		sendNotifications = true;
    		return results;
    	}
    	finally {
    		// Cleared in finally, so a failed batch does not leave this thread suppressing
    		// notifications for later single calls.
    		mApplyingBatch.set(false);
    		mINQFacebookDB.endTransaction();
    		// only send the notifications after the data has been committed to the db
    		if (sendNotifications) {
            	mNotificationSender.sendNotifications();
    		}
    	}
    }

    /**
     * Walks results index by index alongside operations, whose order they share, and queues one
     * URI per write that changed data. That URI is an insert's returned row URI, or the
     * operation's own URI for an update or delete with a positive count. For a batch of an insert
     * that returned a row URI and a delete with count 0, only the inserted row's URI is queued.
     */
    private void registerUrisToNotify (ArrayList<ContentProviderOperation> operations,
    		ContentProviderResult[] results) {
   		for (int i=0;i<results.length;i++) {
    		if (operations.get(i).isWriteOperation()) {
    			if (results[i].uri!=null) {
    				//If a new item got inserted, notify its uri.
    				mNotificationSender.addNotification(results[i].uri);
    			}
    			else {
    				//If the count got a number>0, an item got updated.
    				if (results[i].count>0) {
    					mNotificationSender.addNotification(operations.get(i).getUri());
    				}
    					
    			}
    		}
    	}
    }

  @Override
  public boolean onCreate() {
    // Opens the database first, because the DB wrapper, both delegates and the synchronizers are
    // all handed this same object.
    mDb = DBOpenHelper.open(getContext());
    mINQFacebookFS = new INQFacebookFS(getContext());
    mINQFacebookDB = new INQFacebookDB(getContext(), mDb);
    mNotificationSender = new NotificationSender(getContext());
    
    mINQSocialDelegate = new INQSocialContentProviderDelegate(getContext(), mDb);
    mINQDownloaderDelegate = new INQDownloaderContentProviderDelegate(getContext(), mDb);
    
    // Creates the images folder under the app's files directory and any missing parents; mkdirs
    // simply returns false if the folder already exists.
    File picsdir = new File(getContext().getFilesDir(), "images");
    picsdir.mkdirs();
    
    //add content observers for friend syncing
    mFriendsContentObserver = new FriendsContentObserver(null);
    // One observer instance watches three URIs, so a change to users, social users or friend links
    // each triggers contact synchronization.
    mNotificationSender.registerObserver(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "users/"), mFriendsContentObserver);
    mNotificationSender.registerObserver(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/users/"), mFriendsContentObserver);
    // The friend links are stored after the users, and the mirror joins both.
    mNotificationSender.registerObserver(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "users/friends/"), mFriendsContentObserver);
    
    mFavoriteFriendsContentObserver = new FavoriteFriendsContentObserver(null);
    // Only changes under social/friends_contacts_ids/ start the pooled synchronization.
    mNotificationSender.registerObserver(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/friends_contacts_ids/"), mFavoriteFriendsContentObserver);
    
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // Only the codes listed here have a MIME type. Other matched codes, such as EVENT_ID or
    // MEDIA_GROUP, fall to the default and throw just like an unknown URI.
    switch (sURIMatcher.match(uri)) {
    case USERS: {
      return CONTENT_TYPE;
    }
    case SETTINGS_ID: {
        return CONTENT_ITEM_TYPE;
    }
    case USER_ID:
      return CONTENT_ITEM_TYPE;
    case FRIENDS:
      return CONTENT_TYPE;
    case CURRENT_FAVORITE_FRIENDS_IDS:
      return CONTENT_TYPE;
    case LATEST_UPDATED_FRIENDS:
      return CONTENT_TYPE;
    case EVENTS:
      return CONTENT_TYPE;
    case MEDIA:
      return CONTENT_TYPE;
    case IDENTITY_ID:
      return CONTENT_ITEM_TYPE;
    case IDENTITIES:
      return CONTENT_TYPE;
    case COMMENTS:
      return CONTENT_TYPE;
    // Delegate URIs get their type from the delegate; a null delegate is reported as an unhandled
    // URI.
    case SOCIAL_DELEGATE:
    	if (mINQSocialDelegate != null) {
          return mINQSocialDelegate.getType(uri);
    	}
    	throw new IllegalArgumentException("Unhandled Social URI " + uri);
    case DOWNLOADER_DELEGATE:
    	if (mINQDownloaderDelegate != null) {
          return mINQDownloaderDelegate.getType(uri);
    	}
    	throw new IllegalArgumentException("Unknow Downloader URI " + uri);
    case ALBUMS:
    	return CONTENT_TYPE;
    // If the URI pattern doesn't match any permitted patterns, throws an
    // exception.
    default: {
    	throw new IllegalArgumentException("Unknown URI " + uri);
    }
    }
  }

  @Override
  public Uri insert(Uri uri, final ContentValues values) {
    // resultUri stays null when the code has no case here or the helper reports no positive id,
    // and in that case no notification is sent.
    Uri resultUri = null;
    long id = -1;
    switch (sURIMatcher.match(uri)) {
      case USERS: {
    	// delete all old pics for the uid before inserting new user
        final Long uid = values.getAsLong("uid");
          mINQFacebookFS.deleteUserPics(uid);
        // The row id from addUser builds the notification URI; an id of 0 or -1 counts as a failed
        // insert.
        id = mINQFacebookDB.addUser(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("users/", id);
        }
        break;
      }
      case FRIEND: {
        id = mINQFacebookDB.addFriend(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("users/friends", id);
        }
        break;
      }
      case CURRENT_FAVORITE_FRIENDS_IDS: {
        id = mINQFacebookDB.addFavoriteFriend(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("friends/favorite/", id);
        }
        break;
      }
      case LATEST_POSTS: {
        id = mINQFacebookDB.addPost(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("post/latest", id);
        }
        break;
      }
      case NEWS_FEEDS: {
    	// sends only general notification
        if (mINQFacebookDB.addNewsFeed(values) > 0) {
          // The row id is not kept: any positive result from addNewsFeed yields the same fixed
          // newsfeed URI.
          resultUri = UriUtils.buildNewsFeedUri();
        }
        break;
      }
      case CURRENTUSER_ID: {
        id = mINQFacebookDB.setCurrentUser(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("currentuser/", id);
        }
        break;
      }
      case OPERATION_LOG: {
        id = mINQFacebookDB.setOperationTime(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("operation/", id);
        }
        break;
      }
      case EVENTS: {
        id = mINQFacebookDB.addEvent(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("events/", id);
        }
        break;
      }
      case MEDIA: {
        id = mINQFacebookDB.addMedia(values);
        if (id > 0) {
          resultUri = UriUtils.buildResultUri("media/", id);
        }
        break;
      }
      case DOWNLOAD_LOCK: {
    	// Returns straight away, so creating a lock never sends a change notification, even
    	// outside a batch.
    	resultUri = mINQFacebookFS.aquireLockFile(uri.getPath());
        return resultUri;
      }
      case SOCIAL_DELEGATE: {
    	if (mINQSocialDelegate != null) {
          resultUri = mINQSocialDelegate.insert(uri, values);
    	}
        break;
      }
      case DOWNLOADER_DELEGATE: {
    	if (mINQDownloaderDelegate != null) {
          // With a delegate present, its result is returned directly and no notification is sent
          // here; with none, the break leads to a null result.
          resultUri = mINQDownloaderDelegate.insert(uri, values);
          return resultUri;	
    	}
        break;
      }
      case SETTINGS:
	      // settings/ inserts a row and reports settings/<id>; reading a value goes through
	      // settings/<key> in query.
	      if ((id = mINQFacebookDB.insertSetting(values)) > 0){
	          resultUri = UriUtils.buildResultUri("settings/", id);
	      }
      	break;
      case IDENTITIES:
          // Inserts only when values carry a uid; without one, nothing is written and null is
          // returned.
          if (null != values.getAsLong("uid")) {
            if ((id = mINQFacebookDB.addIdentity(values)) > 0) {
          	  resultUri = UriUtils.buildResultUri("identity/", id);
            }
          }
      	break;
      // identity/# accepts inserts but does nothing and returns null.
      case IDENTITY_ID:
      	break;
      case IGNORE_LIST:
    	  // Returns the ignore list's own result URI directly, bypassing the notification step
    	  // below.
    	  resultUri = mINQFacebookDB.insertInIgnoreList(values);
    	  return resultUri;
      case COMMENTS:
    	// Comments need an id string in values; otherwise the call writes nothing and returns
    	// null.
    	if (null != values.getAsString("id")) {
	      if ((id = mINQFacebookDB.addComment(values)) > 0) {
	    	resultUri = UriUtils.buildResultUri("comment/", id);
	      }
    	}
      	break;
      case ALBUMS:
      	if ((id = mINQFacebookDB.addAlbums(values)) > 0) {
          resultUri = UriUtils.buildResultUri("albums/", id);
        }
      	break;
    }
    // Single inserts notify immediately; inside applyBatch, the URI is instead collected from the
    // batch results by registerUrisToNotify.
    if (!applyingBatch() && resultUri != null) {
        mNotificationSender.sendNotification(resultUri);
    }

    return resultUri;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Stays null for matched codes with no case here, such as EVENT_REDUNDANT, so callers get a
    // null cursor rather than an exception.
    Cursor cursor = null;
    switch (sURIMatcher.match(uri)) {
      case USERS: {
        cursor = mINQFacebookDB.getUsers(projection, selection);
        break;
      }
      case SOCIAL_DELEGATE: {
      	if (mINQSocialDelegate != null) {
          // Forwards the whole query, unchanged, to the social delegate.
          cursor = mINQSocialDelegate.query(uri, projection, selection, selectionArgs, sortOrder);
          break;
      	}
      }
      case DOWNLOADER_DELEGATE: {
      	if (mINQDownloaderDelegate != null) {
      		cursor = mINQDownloaderDelegate.query(uri, projection, selection, selectionArgs, sortOrder);
      		break;
      	}
      }
      case IDENTITY_ID: {
          // The matcher lets only digits reach this case, but a value beyond the long range still
          // makes parseLong throw NumberFormatException.
          final long id = Long.parseLong(uri.getLastPathSegment());
          cursor = mINQFacebookDB.getIdentity( id );
    	break;
      }
      case USER_ID: {
        final long userId = Long.parseLong(uri.getLastPathSegment());
        cursor = mINQFacebookDB.getUser(userId);
        break;
      }
      case FRIENDS: {
        cursor = mINQFacebookDB.getFriends(projection, selection);
        break;
      }
      case USERS_EXISTING: {
        cursor = mINQFacebookDB.getExistingUserIds(selection);
        break;
      }
      case FRIEND: {
        cursor = mINQFacebookDB.getFriendIds();
        break;
      }
      case CURRENT_FAVORITE_FRIENDS_IDS: {
        cursor = mINQFacebookDB.getFavoriteFriends();
        break;
      }
      case EVENT_ID: {
        final long eventId = Long.parseLong(uri.getLastPathSegment());
        cursor = mINQFacebookDB.getEvent(eventId);
        break;
      }
      case EVENTS: {
        cursor = mINQFacebookDB.getEvents();
        break;
      }
      case LATEST_POSTS: {
        // source_id must be present and may hold several ids separated by commas. For
        // source_id=12,34, posts of sources '12' and '34' are read, with the optional since and
        // limit passed through as strings.
        final String limit = uri.getQueryParameter("limit");
        final String since = uri.getQueryParameter("since");
        String sourceId = uri.getQueryParameter("source_id"); 
        String[] sourcesStringList = sourceId.split(",");
        cursor = mINQFacebookDB.getLatestWallPosts(sourcesStringList, since, limit);
        break;
      }
      case ALL_LATEST_POSTS: {
        cursor = mINQFacebookDB.getLatestWallPosts();
        break;
      }
      case NEWS_FEEDS: {
        cursor = mINQFacebookDB.getNewsFeeds(projection, selection, selectionArgs, sortOrder);
        break;
      }
      case NEWS_FEED_PAGE: {
        // The segment after newsfeed/post/ is passed on as a string, without parsing.
        final String utcDate = uri.getLastPathSegment();
        cursor = mINQFacebookDB.getNewsFeedPage(utcDate);
        break;
      }
      case MEDIA: {
        // Media for one post is chosen by the post_id query parameter, not by a path segment.
        final String postId = uri.getQueryParameter("post_id");
        cursor = mINQFacebookDB.getPostMedia(postId);
        break;
      }
      case LATEST_POSTS_UPDATED_TIME: {
        cursor = mINQFacebookDB.getLatestPostsUpdateTime(selection);
        break;
      }
      case CURRENTUSER_ID: {
        cursor = mINQFacebookDB.getCurrentUserId();
        break;
      }
      case BIRTHDAYS: {
         cursor = mINQFacebookDB.getBirthdays();
         break;
      }
      case LATEST_UPDATED_FRIENDS: {
        cursor = mINQFacebookDB.getLatestUpdatedFriends();
        break;
      }
      case EVENT_MAX_UPDATE_TIME: {
    	 cursor = mINQFacebookDB.getMaxEventUpdatedTime();
    	 break;
      }
      case EVENTS_BY_LIST_OF_ID: {
    	  cursor = mINQFacebookDB.getEventsByIDs(selection);
    	  break;
      }
      case DOWNLOAD_LOCK: {
    	// Lock status comes from the filesystem helper, not the database.
    	cursor = mINQFacebookFS.queryLockFile(uri.getPath());
    	return cursor;
      }
      case OPERATION_LOG: {
        final String opId = uri.getQueryParameter("op_id");
        cursor = mINQFacebookDB.getOperationTime(opId);
        break;
      }
      case SETTINGS_ID:{
    	// The key is the text segment after settings/; for example, settings/theme reads key
    	// 'theme'.
    	final String key = uri.getLastPathSegment();
    	cursor = mINQFacebookDB.getSetting(key);
        break;
      }
      case IGNORE_LIST:
    	  cursor = mINQFacebookDB.getIgnoreList(projection, selection, selectionArgs, sortOrder);
    	  break;
      case IDENTITIES:
      	  cursor = mINQFacebookDB.getIdentities(projection, selection);
      break;
      case COMMENTS:
    	  // The row limit comes from the URI's query string, not from sortOrder.
    	  cursor = mINQFacebookDB.getComments(projection, selection, selectionArgs, uri.getQueryParameter( "limit" ));
      break;
      case PLAIN_SQL:
    	  cursor = mINQFacebookDB.plainQuery(uri.getQueryParameter("q"), selectionArgs);
    	  break;
      case ALBUMS: {
    	  // Albums are filtered by the owner query parameter, passed as a string.
    	  cursor = mINQFacebookDB.getAlbums(uri.getQueryParameter("owner"));
    	  break;
      }
    }
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = null;
    ParcelFileDescriptor fd = null;

    // Only picture, media and album codes map to files under the files directory, and downloader
    // URIs go to the delegate; any other URI returns null.
    switch (sURIMatcher.match(uri)) {
      case USER_PIC:
      case USER_PIC_SMALL:
      case USER_PIC_BIG:
      case USER_PIC_SQUARE:
      case EVENT_PIC:
      case EVENT_PIC_BIG:
      case NEWSFEED_PIC:
      case MEDIA_ID:
      case ALBUMS:
      case ALBUMS_COVER:
      {
        final File baseDir = getContext().getFilesDir();
        // The URI path already starts with '/', so it is appended as a relative path:
        // user/pic/small/42 becomes <files dir>/user/pic/small/42.
        file = new File(baseDir.getPath() + uri.getPath());
        // Rejects any path that resolves outside the files directory, such as one with '..'
        // segments, before any folder is created.
        if (!isInsideDirectory(baseDir, file)) {
          throw new FileNotFoundException("Invalid file path " + uri.getPath());
        }
        // Parent folders are created for every accepted mode, including read-only.
        file.getParentFile().mkdirs();
        // create the file if it does not exist yet, but only for writing
        int type = ParcelFileDescriptor.MODE_READ_ONLY;
        if ("r".equals(mode)) {
          type = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        else if ("rw".equals(mode)) {
          type = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        }
        else {
          // Any other mode, such as 'w', is only logged, and the file is opened read-only.
          Log.d(TAG + "->openFile->pics", "Unknown mode " + mode);
        }
        // For read-only mode on a missing file this throws FileNotFoundException, since
        // MODE_CREATE is added only for 'rw'.
        fd = ParcelFileDescriptor.open(file, type);
        break;
      }
      case DOWNLOADER_DELEGATE: {
    	  // Takes its descriptor from the downloader delegate, then passes through the empty
    	  // default to return it.
    	  fd = mINQDownloaderDelegate.openFile(uri, mode); 
      }
      default: {
      }
    }
    return fd;
  }

  /**
   * Compares canonical paths, which resolve '..' and symbolic links. A separator is appended to
   * the base, so a sibling such as /files2 is not counted as inside /files. If canonicalization
   * fails, the file is treated as outside.
   */
  private static boolean isInsideDirectory(File dir, File file) {
    try {
      final String base = dir.getCanonicalPath();
      final String path = file.getCanonicalPath();
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Holds the affected row count; only a positive count triggers a notification for the request
    // URI.
    int result = 0;
    switch (sURIMatcher.match(uri)) {
      case USER_ID: {
        final long userId = Long.parseLong(uri.getLastPathSegment());
        result = mINQFacebookDB.updateUser(userId, values);
        break;
      }
      case UPDATE_POST: {
        result = mINQFacebookDB.updatePost(selection, values);
        // Returns at once, so post updates never send a notification from here.
        return result;
      }
      case NEWS_FEEDS: {
        result = mINQFacebookDB.updateNewsFeeds(values);
        break;
      }
      case NEWS_FEED_PAGE: {
        // Copies the post id from the path into values before the shared updateNewsFeeds call.
        // This changes the ContentValues object the caller passed in.
        values.put("post_id", uri.getLastPathSegment());
        result = mINQFacebookDB.updateNewsFeeds(values);
        break;
      }
      case SOCIAL_DELEGATE: {
      	if (mINQSocialDelegate != null) {
          result = mINQSocialDelegate.update(uri, values, selection, selectionArgs);
      	}
      	break;
      }
      case EVENT_RSVP: {
        // event/rsvp carries no id in its path, so updateEvent works only from values.
        result = mINQFacebookDB.updateEvent(values);
        break;
      }
    case IDENTITY_ID:
        final long id = Long.parseLong(uri.getLastPathSegment());
        result = mINQFacebookDB.updateIdentity( id, values );
    	break;
    case COMMENTS:
    	result = mINQFacebookDB.updateComments( selection, values, selection, selectionArgs );
    break;
    }
    if (!applyingBatch() && result > 0) {
        mNotificationSender.sendNotification(uri);
    }
    return result;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Collects the helper's count. URIs with no case return -1 from the default, and counts of
    // zero or less skip the notification.
    int result = 0;
    switch (sURIMatcher.match(uri)) {
      case USERS: {
    	// Removes every user's picture files before the user rows.
    	mINQFacebookFS.deletePicsForAllUsers();
        result = mINQFacebookDB.deleteUsers();
        break;
      }
      case SOCIAL_DELEGATE: {
      	if (mINQSocialDelegate != null) {
          result = mINQSocialDelegate.delete(uri, selection, selectionArgs);
      	}
      	break;
      }
      case DOWNLOADER_DELEGATE: {
      	if (mINQDownloaderDelegate != null) {
          result = mINQDownloaderDelegate.delete(uri, selection, selectionArgs);
      	}
      	break;
      }
      case USER_ID: {
        // Removes the user's picture files first and then the row, both keyed by the numeric id
        // from the path.
        mINQFacebookFS.deleteUserPics(Long.parseLong(uri.getLastPathSegment()));
        result = mINQFacebookDB.deleteUser(Long.parseLong(uri.getLastPathSegment()));
        break;
      }
      case CURRENT_FAVORITE_FRIENDS_IDS: {
        result = mINQFacebookDB.deleteFavoriteFriendsForCurrentUserID();
        break;
      }
      case OLD_FAVORITE_FRIENDS_IDS: {
        result = mINQFacebookDB.deleteOldFavoriteFriends();
        break;
      }
      case FRIENDS: {
        result = mINQFacebookDB.deleteFriends();
        break;
      }
      case FRIEND_ID: {
        result = mINQFacebookDB.deleteFriend(Long.parseLong(uri.getLastPathSegment()));
        break;
      }
      case EVENT_REDUNDANT:
        result = deleteRedundantEvents();
        break;
      case DOWNLOAD_LOCK: {
        result = mINQFacebookFS.deleteLockFile(uri.getPath());
        break;
      }
      case USER_UNUSED: {
        result = mINQFacebookDB.deleteUnusedUsers();
        break;
      }
      case OLD_POSTS: {
        // Each selection argument is a source id parsed as a long, and the counts are summed: args
        // {'5','9'} removing 3 and 2 posts return 5. A null array returns 0. The early return
        // skips the notification.
        int total = 0;
        for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
          total += mINQFacebookDB.deleteOldPosts(Long.parseLong(selectionArgs[i]));
        }
        result = total;
        return result;
      }
      case EVENTS: {
        result = mINQFacebookDB.deleteEvents(selection, selectionArgs);
        break;
      }
      case MEDIA_FOR_POST:
    	  // After deleting the post's media rows, execution falls into the file cases below and
    	  // also removes the path named by the URI. The result then reflects only that file
    	  // deletion, 1 or 0.
    	  mINQFacebookDB.deleteMedia(uri.getLastPathSegment());
      case MEDIA_ID:
      case MEDIA_GROUP: 
      case USER_PIC:
      case USER_PIC_SMALL:
      case USER_PIC_BIG:
      case USER_PIC_SQUARE:
      case EVENT_PIC_BIG:
      case NEWSFEED_PIC:
      case EVENT_PIC: {
        // Removes the file or folder named by the URI path through INQFacebookFS, reporting 1 when
        // it succeeds and 0 otherwise.
        final boolean x = mINQFacebookFS.deleteRecursive(uri.getPath());
        result = x ? 1 : 0;
        break;
      }
      case MEDIA_UNUSED: {
        result = deleteUnusedMedia();
        break;
      }
      case NEWSFEED_UNUSED: {
        result = deleteUnusedNewsFeed();
        break;
      }
      case NOT_EXISTING_POSTS: {
        // Expects at least two selection arguments: a numeric first one and a second one passed on
        // as a string.
        result = mINQFacebookDB.deleteNotExistingPosts(Long.parseLong(selectionArgs[0]),
            selectionArgs[1]);
        break;
      }
      case LATEST_POSTS: {
        final String sourceId = uri.getQueryParameter("source_id");
        // source_id must be present and numeric, or parseLong throws.
        result = mINQFacebookDB.deletePosts(Long.parseLong(sourceId));
        break;
      }
      case NEWS_FEEDS: {
        result = mINQFacebookDB.deleteNewsFeeds(selection, selectionArgs);
        break;
      }

      case OPERATION_LOG: {
        result = mINQFacebookDB.deleteOperationLog(selection);
        break;
      }
      case LOGOUT_AND_CLEAN:{
    	// A bare logout/ has one path segment, which leaves the network type null; it is then
    	// cleaned up as 'FB'. logout/XYZ gives 'XYZ'.
    	final String networkType = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null; 
        final boolean networkTypeExists = !TextUtils.isEmpty(networkType);
        final String socialNetwork = networkTypeExists ? networkType: "FB";
        result = performLogoutAndCleanup(socialNetwork);
        //send notification only if user performs logout
        if (networkTypeExists && "FB".equals(networkType)) {
            // performLogoutAndCleanup always returns 1. So logout/FB sends this fixed logout URI
            // here and the request URI after the switch, while logout/ alone sends only the
            // request URI.
            if (result>0) mNotificationSender.sendNotification(Uri.parse("content://com.tellerix.android.facebook.provider/logout/"));
        }
        break;
      }
      
      case ALBUMS: {
        // The owner query parameter must be present and numeric, or parseLong throws.
        final Long ownerId = Long.parseLong(uri.getQueryParameter("owner"));
        result = mINQFacebookDB.deleteAlbums(ownerId);
        break;
	  }
      case IDENTITY_ID: {
        final long id = Long.parseLong( uri.getLastPathSegment() );
        result = mINQFacebookDB.deleteIdentity( id );
      	break;
      }
      case IDENTITIES:
        result = mINQFacebookDB.deleteIdentities();
      	break;
      case IGNORE_LIST:
      	mINQFacebookDB.deleteFromIgnoreList(selection, selectionArgs);
      	// Whatever the ignore list removed, the result is -1, so this path returns -1 and never
      	// sends a notification.
      	result = -1;
      	break;
      case COMMENTS:
      	result = mINQFacebookDB.deleteComments(selection, selectionArgs);
      break;
      default:
        return -1;
    }
    if (!applyingBatch() && result > 0) {
        mNotificationSender.sendNotification(uri);
    }

    return result;
  }

  /**
   * Cleans two sets of event ids: those the DB reports as old, and those it reports as future but
   * redundant. For each set it deletes pictures first, then rows, and adds up the row counts. A
   * null list is skipped, so the result is 0 when both are null.
   */
  private int deleteRedundantEvents() {
    int result = 0;
    final String[] oldEventIdlist = mINQFacebookDB.getListOfOldEvents();
    if (oldEventIdlist != null) {
      for (String id : oldEventIdlist) {
        mINQFacebookFS.deletePicsForEvent(id);
      }
      result += mINQFacebookDB.deleteRedundantEvents(oldEventIdlist);
    }
    String[] futureEventIdlist = mINQFacebookDB.getListOfFutureRedundantEvents();
    if (futureEventIdlist != null) {
      for (String id : futureEventIdlist) {
        mINQFacebookFS.deletePicsForEvent(id);
      }
      result += mINQFacebookDB.deleteRedundantEvents(futureEventIdlist);
    }
    return result;
  }

  /**
   * Finds post folders on disk that no post in the database refers to, by removing the database's
   * id hashes from the filesystem's set. With disk {a,b,c} and database {b}, folders media/a and
   * media/c are deleted and 2 is returned. The count is of folders attempted, not of confirmed
   * deletions.
   */
  private int deleteUnusedMedia() {
    final HashSet<String> dbIds = mINQFacebookDB.getPostIdsHashes();

    final HashSet<String> fsIds = mINQFacebookFS.getPostIdsHashes();
    fsIds.removeAll(dbIds);
    for (final String entry : fsIds) {
      mINQFacebookFS.deleteRecursive("media/" + entry);
    }

    return fsIds.size();
  }

  /**
   * Deletes each old news feed item's pictures, then the rows, then their comments. Each id is
   * wrapped in double quotes to build a selection; ids p1 and p2 give post_id IN ("p1", "p2").
   * Only news feed rows count toward the result; removed comments do not.
   */
  private int deleteUnusedNewsFeed() {
    int result = 0;
    List<String> oldNewsfeedIdList = mINQFacebookDB.getListOfOldNewsFeed();
    if (oldNewsfeedIdList != null) {
      String[] oldNewsfeedIdListQuotes= new String[oldNewsfeedIdList.size()];
      for (int i=0; i<oldNewsfeedIdList.size();i++) {
        String nfId = oldNewsfeedIdList.get(i);
        mINQFacebookFS.deletePicsForNewsFeed(nfId);
        oldNewsfeedIdListQuotes[i] = "\"" + nfId + "\"";
      }
      result += mINQFacebookDB.deleteOldNewsFeed(oldNewsfeedIdList);
      String deleteCommentsSelection = new StringBuilder().append("post_id")
          .append(" IN (").append(TextUtils.join(", ", oldNewsfeedIdListQuotes)).append(")")
          .toString();
      mINQFacebookDB.deleteComments(deleteCommentsSelection, null);
    }
    return result;
  }
  
  /**
   * Deletes all stored files regardless of the network. It then has the social delegate and the
   * downloader delegate clear their data and removes synced contacts for the given network, and
   * always returns 1. It needs onCreate to have run, since both delegates are used here without a
   * null check.
   */
  public int performLogoutAndCleanup(String networkType) {
	Log.d(TAG, "Logout and cleanup: " + networkType );
    mINQFacebookFS.deleteAllFiles(); // cleaning folders
    // delegate for generic logout cleaning
    mINQSocialDelegate.performLogoutAndCleanup(networkType);    
    // delegate for downloader
    mINQDownloaderDelegate.clean();
    ContactSynchronizer.clearContactsDB(getContext(), networkType); 
    return 1;
  }
}
