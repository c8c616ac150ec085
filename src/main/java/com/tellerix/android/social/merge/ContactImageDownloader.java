/*
 * Copies friends' pictures from the social provider into the photos of device contacts of one
 * account type. syncContactsImages first runs detectChanges, which maps the account's raw contacts
 * by source id and network type, then walks the friends list and queues raw contact id and new
 * hash against the picture URL wherever the hash computed from uid and URL differs from the one
 * stored in SYNC2. downloadImages then starts a SocialImage load for each queued entry.
 * PictureDownloadObserver encodes each loaded bitmap as PNG on a three-thread pool and writes it
 * with its hash into the contact, so the next detection sees that picture as current. It also
 * messages a handler that continues through the shared iterator.
 */
package com.tellerix.android.social.merge;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.provider.INQFacebookContract;
import com.tellerix.android.social.lib.SocialImage;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ContactImageDownloader {

	private static final String TAG = ContactImageDownloader.class.getSimpleName();

	private Context mContext;
	/**
	 * Three worker threads for PNG encoding and contact writes, keeping that work off the thread
	 * that delivers load callbacks.
	 */
	private Executor mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Shared between downloadImages and the handler, so a handler message resumes the walk where
	 * it last stopped.
	 */
	private Iterator<Pair<Long, String>> mUserImageIterator;
	private String mAccountType;
	/**
	 * Keys are raw contact id plus new picture hash, values the URL to load.
	 */
	private Map<Pair<Long, String>, String> mUsersPictureDownloadMap;
	private Handler mDownloadingHandler;

	public ContactImageDownloader(Context context, String accountType) {
		this.mContext = context;
		this.mAccountType = accountType;
		this.mUsersPictureDownloadMap = new HashMap<Pair<Long, String>, String>();
		// A Handler built without a looper needs one on the current thread, so one is prepared
		// here when the thread has none.
		if(Looper.myLooper() == null) {
			Looper.prepare();
		}
		mDownloadingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				downloadNextImage(mUserImageIterator);
			}
		};
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Synchronized so one detect-and-download pass runs at a time per instance; detection must run
	 * first because it fills the map downloadImages reads.
	 */
	public synchronized void syncContactsImages() {
		detectChanges();
		downloadImages();
	}

	/*
	 * Detect changes
	 */
	private void detectChanges() {
		Log.d(TAG,"detectChanges");
		final ContentResolver resolver = mContext.getContentResolver();
		// Build map of existing contacts by source id and network type
		final HashMap<Pair<Long, String>, ExistingContact> localContacts = new HashMap<Pair<Long, String>, ExistingContact>();
		Cursor c1 = resolver.query(RawContacts.CONTENT_URI, SyncHashQuery.PROJECTION, SyncHashQuery.SELECTION, new String[] { mAccountType }, null);
		if(c1 != null){
			try {
				while (c1.moveToNext()) {
					// The source id must be numeric; any other value throws NumberFormatException
					// and ends the pass.
					long contactId = Long.parseLong(c1.getString(SyncHashQuery.COLUMN_SOURCE_ID));
					String sourceNetworkType = ContactSynchronizer.getNetworkType(c1.getString(SyncHashQuery.COLUMN_ACCOUNT_TYPE));
					// Raw contacts whose account type maps to no network type are left out, so
					// friends that would match them are never queued.
					if(!TextUtils.isEmpty(sourceNetworkType)){
						ExistingContact existingContact = new ExistingContact(c1.getLong(SyncHashQuery.COLUMN_ID), c1.getString(SyncHashQuery.COLUMN_SYNC2));
						localContacts.put(new Pair<Long, String>(contactId, sourceNetworkType), existingContact);
					}
				}
			} finally {
				c1.close();
			}
			Cursor c2 = resolver.query(Uri.withAppendedPath(INQFacebookContract.CONTENT_URI, "social/users/friends/"), FriendsQuery.PROJECTION, null, null,
					null);
			if(c2 != null){
				try {
					// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
					// never runs.
					c2.moveToFirst();
					while (!c2.isAfterLast()) {
						long userId = c2.getLong(FriendsQuery.COLUMN_UID);
						String networkType = c2.getString(FriendsQuery.COLUMN_NETWORK_TYPE);

						Pair<Long, String> userIdNetworkPair = new Pair<Long, String>(userId, networkType);
						ExistingContact existingContact = localContacts.get(userIdNetworkPair);

						// Friends with no matching contact are skipped; only existing contacts get
						// their photos updated.
						if (existingContact != null) {
							String syncHash = computeHash(c2);
							// Image changed?
							if (!syncHash.equals(existingContact.pictureSyncHash)) {
								// The key carries the new hash so it can be stored once the
								// picture has been written.
								addPictureToDownload(new Pair<Long, String>(existingContact.localId, syncHash), getContactPictureUrl(c2,networkType));
							}
						} 
						c2.moveToNext();
					}
				} finally {
					c2.close();
				}
			}
		}
	}

	private void addPictureToDownload(Pair<Long, String> contactInfo, String syncImage) {
		// A friend without a picture URL is not queued and its stored hash is left as is, so it is
		// compared again on the next pass.
		if (!TextUtils.isEmpty(syncImage)) {
			mUsersPictureDownloadMap.put(contactInfo, syncImage);
		}
	}

	private String getContactPictureUrl(Cursor c, String networkType) {
		// select right picture url depending on network type
		if (networkType.equals("FB")) {
			return c.getString(FriendsQuery.COLUMN_PIC_SQUARE);
		} else {
			return c.getString(FriendsQuery.COLUMN_PIC);
		}
	}

	/**
	 * Example: uid 5 with a URL whose hashCode is 100 gives 31 * 5 + 100 = 255, returned as "255";
	 * without a URL the result is just "5".
	 */
	protected String computeHash(Cursor c) {
		// get user id and network type
		final Long userId = c.getLong(FriendsQuery.COLUMN_UID);
		final String networkType = c.getString(FriendsQuery.COLUMN_NETWORK_TYPE);
		String syncImage = getContactPictureUrl(c, networkType);

		long hashCode = userId;
		if (!TextUtils.isEmpty(syncImage)) {
			hashCode = 31 * hashCode + syncImage.hashCode();
		}
		return Long.toString(hashCode);
	}

	private void downloadImages() {
		// Each call walks the pictures queued by the preceding detection, then empties the queue.
		mUserImageIterator = mUsersPictureDownloadMap.keySet().iterator();
		downloadNextImage(mUserImageIterator);
		mUsersPictureDownloadMap.clear();
	}

	/**
	 * Starts a load for every key left in the iterator, passing the key as the tag so the listener
	 * can find the contact to update.
	 */
	private synchronized void downloadNextImage(Iterator<Pair<Long, String>> iter) {
		while (iter.hasNext()) {
			Pair<Long, String> user = iter.next();
			String syncImage = mUsersPictureDownloadMap.get(user);
			Log.d(TAG, "load image: " + syncImage);
			SocialImage.loadBitmap(mContext, syncImage, user, new PictureDownloadObserver(), 0);
		}
	}

	private void updateContactPhoto(long rawContactId, final String syncImageHash, final byte[] bytes) {
		ContentResolver resolver = mContext.getContentResolver();
		// Non-positive ids are ignored, so nothing is written and the hash stays unchanged.
		if (rawContactId > 0) {
			// Update the Contacts DB
			ContentValues values = new ContentValues();
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Photo.PHOTO, bytes);
			int rows = resolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " + Data.MIMETYPE + "='"
					+ Photo.CONTENT_ITEM_TYPE + "'", null);
			// No existing photo row for this raw contact matched the update, so a new one is
			// inserted with the same values.
			if (rows == 0) {
				resolver.insert(Data.CONTENT_URI, values);
			}
			// Store the picture sync hash on the raw contact
			values.clear();
			// Storing the hash in SYNC2 is what detectChanges compares against, so this picture is
			// not queued again while uid and URL stay the same.
			values.put(RawContacts.SYNC2, syncImageHash);
			resolver.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), values, null, null);
		}
	}

	/**
	 * Writes loaded pictures to the contact and continues with the next one.
	 */
	private class PictureDownloadObserver implements SocialImage.ImageLoadListener{

		@Override
		public void onImageLoaded(final Bitmap bitmap, String pictureUrl, Object tag) {
			Log.d(TAG, "onImageLoaded");
			// A null bitmap or a tag that is not a Pair writes nothing and keeps the old hash, yet
			// the handler is still messaged below.
			if (bitmap != null && tag instanceof Pair<?, ?>) {
				final Pair<Long, String> contactInfo = (Pair<Long, String>)tag;

				// Encoding and database writes run on the pool, so photos may be written in a
				// different order from the one in which they loaded.
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// convert to PNG
						byte[] bytes = getImageBytes(bitmap);

						// update the contact's photo
						updateContactPhoto(contactInfo.first, contactInfo.second, bytes);
					}
				});
			}
			// continue with nextImage
			mDownloadingHandler.sendEmptyMessage(0);
		}

		private byte[] getImageBytes(Bitmap bitmap) {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		}
	}

	//Info classes

	private static class FriendsQuery {
		/**
		 * Order must match the COLUMN_ indexes below, which read by position.
		 */
		public static final String[] PROJECTION = { 
			"uid", 
			"ntype", 
			"pic",
			"pic_square"
		};					

		public static final int COLUMN_UID = 0;
		public static final int COLUMN_NETWORK_TYPE = 1;
		public static final int COLUMN_PIC = 2;
		public static final int COLUMN_PIC_SQUARE = 3;		
	}

	protected final static class ExistingContact {
		/**
		 * _ID of the raw contact, later used as the rawContactId in updateContactPhoto.
		 */
		public long localId;
		public String pictureSyncHash;

		public ExistingContact(long id, String syncHash) {
			localId = id;
			pictureSyncHash = syncHash;
		}
	}

	/**
	 * Constants used for querying Contacts DB to get existing sync hashes
	 */
	protected interface SyncHashQuery {
		/**
		 * The placeholder is filled with mAccountType in detectChanges.
		 */
		final String SELECTION = RawContacts.ACCOUNT_TYPE + "=?";
		/**
		 * CONTACT_ID is fetched, but no index constant below reads it.
		 */
		final String[] PROJECTION = { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC2, RawContacts.ACCOUNT_TYPE,
				RawContacts.CONTACT_ID, };

		final int COLUMN_ID = 0;
		final int COLUMN_SOURCE_ID = 1;
		final int COLUMN_SYNC2 = 2;
		final int COLUMN_ACCOUNT_TYPE = 3;
	}

}
