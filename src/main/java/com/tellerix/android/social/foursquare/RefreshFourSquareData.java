/*
 * Syncs the current FourSquare user, their friends and recent check-ins into the social content
 * provider. The constructor stores the token in FourSquareWebApi, and ensureCurrentIdIsValid
 * caches the current user's uid, refetching it when the stored hash no longer matches the token.
 * refreshFriends and refreshCheckins both call it first to get the uid they write into rows. They
 * then stream JSON through anonymous ParserHelper subclasses whose onResultPart builds
 * ContentProviderOperation lists, and applyBatch applies those lists. Field turns JSON names into
 * enum constants so the nested parsers can switch on them.
 */
package com.tellerix.android.social.foursquare;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.social.utils.JsonIterator;
import com.tellerix.android.social.utils.JsonIterator.Token;
import com.tellerix.android.util.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.codehaus.jackson.JsonParseException;

public class RefreshFourSquareData {
	private final static String TAG = RefreshFourSquareData.class.getSimpleName();
	
	/**
	 * Map JSON names to our DB columns names
	 */
	private final static HashMap<String, String> USERTABLE_FIELD_MAPPING = new HashMap<String, String>() {
		{
			// Keys are JSON field names and values are provider columns; fillContentValues copies
			// only plain value fields whose name is a key here, so nested objects and unlisted
			// fields are dropped.
			put("id", "uid");
			put("firstName", "first_name");
			put("lastName", "last_name");
			put("photo", "pic");
			put("gender", "sex");
		}
	};

	/**
	 * Used for the current-user row, where firstName lands in the username column instead of
	 * first_name.
	 */
	private final static HashMap<String, String> USERIDTABLE_FIELD_MAPPING = new HashMap<String, String>() {
		{
			put("id", "uid");
			put("firstName", "username");
		}
	};

	private final Context mContext;
	
	/**
	 * The token goes into a static field of FourSquareWebApi, so it is used by every later request
	 * in the process, not only by this instance.
	 */
	public RefreshFourSquareData(Context context, String authToken) {
		if(TextUtils.isEmpty(authToken))
			throw new IllegalArgumentException("emtpy auth token");

		if(context == null)
			throw new IllegalArgumentException("context was not provided");

		FourSquareWebApi.setToken(authToken);
		mContext = context;		
	}
	
	/**
	 * Returns the uid of the first FS row under social/currentuser. The cached uid is reused only
	 * when that row's hash_key equals the SHA-1 of the current token; otherwise the user is
	 * fetched, inserted and read back. It throws IOException if the row is still absent after the
	 * insert.
	 */
	public long ensureCurrentIdIsValid() throws IOException {
		String hashKey = null;
		long uid = -1;
		// first check if it's not already cached
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("social/currentuser/");
		Cursor c = mContext.getContentResolver().query(builder.build(), null, "ntype='FS'", null, null);
		if(c != null) {
			if(c.moveToFirst()) {
				hashKey = c.getString(c.getColumnIndex("hash_key"));				
				uid = c.getLong(c.getColumnIndex("uid"));
			}
		}
		
		if(c != null) {
			c.close();
		}
		
		// the hash key is computed from the token
		final String hashToken = CryptoUtils.sha1(FourSquareWebApi.getToken());		
		
		// Example: after setToken with a different token the hashes differ, so the user is
		// refetched even though a cached row exists.
		if(TextUtils.isEmpty(hashKey) ||
				!hashKey.equals(hashToken)) {
			
			InputStream data = null;
			// A final copy of the builder, so the anonymous parser below can build the same
			// currentuser URI.
			final Uri.Builder _builder = builder;
			
			try {
				ParserHelper user_parser = new ParserHelper() {

					@Override
					public int onResultPart() throws IOException {
						ContentValues cv = new ContentValues();
						
						// The response object must begin with a field named user; any other name
						// aborts with IOException before anything is inserted.
						jt.ensureNextToken(Token.START_OBJECT);
						
						if(!"user".equals(jt.getRelativeName())) {
							throw new IOException("Document is melformed");
						}
						
						fillContentValues(cv, USERIDTABLE_FIELD_MAPPING);
							
						cv.put("ntype", "FS");
						cv.put("hash_key", hashToken);
							
						// The new row carries ntype FS and the token hash, so the re-query below
						// and the next hash check will match it.
						mContext.getContentResolver().insert(_builder.build(), cv);
						
						return 1;
					}
				};				
				data = FourSquareWebApi.getUser();
				user_parser.parse(data);
				data.close();
				
			} catch (Exception e) {
				// Every failure, including the meta error check in ParserHelper, reaches callers
				// as an IOException carrying only the original message.
				throw new IOException(e.getMessage());
			} finally {
				if(data != null) {
					data.close();
				}
			}
			
			// this is the only place where we expect data to be present, as we made an insert above.
			c = mContext.getContentResolver().query(builder.build(), null, "ntype='FS'", null, null);
			
			if(c != null && (c.moveToFirst())) {
				uid = c.getLong(c.getColumnIndex("uid"));				
				c.close();				
			} else {
				// report error
				if(c != null) {
					c.close();
				}
				throw new IOException("At this moment the table should hold a valid user id for FourSquare");
			}
		}
		return uid;
	}
	
	public void refreshFriends() throws IOException 
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("social/users/");
		final Uri usersUri = builder.build();
		
		builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("social/friends/");
		final Uri friendsUri =  builder.build();
		
		// Runs first so that uid, used as uid1 in every friend link, refers to the current token's
		// user.
		final long uid = ensureCurrentIdIsValid();
		
		//TODO re-check this code USERS and FRIENDS
		Cursor fs_friends = mContext.getContentResolver().query(usersUri, null, 
				"ntype = 'FS'", null, null);
		// Holds the uids of all stored FS users. Each uid found in a fetched page is removed, and
		// whatever is left gets its friend link deleted at the end.
		final HashSet<Long> oldFriendUIDs = new HashSet<Long>();

		if(fs_friends != null) {
			long nid;
			if(fs_friends.moveToFirst()) {
				do {				
					// The uid column is read as a string and parsed, so a non-numeric value throws
					// NumberFormatException.
					nid = Long.parseLong(fs_friends.getString(
						fs_friends.getColumnIndex("uid")));					
					oldFriendUIDs.add(nid);
				} while (fs_friends.moveToNext());
			}
			fs_friends.close();
		}
		
		// The same parser is reused for each page; parse creates a fresh iterator on every call.
		ParserHelper friends_parser = new ParserHelper() {			
			@Override
			public int onResultPart() throws IOException {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ContentValues userCV = new ContentValues();
				ContentValues friendCV = new ContentValues();
				int count = 0;
				
				jt.ensureNextToken(Token.START_OBJECT);
				// Expects response.friends, an object holding count, which is read and ignored,
				// and items, the friend array.
				jt.ensureFieldName("friends");
				
				int friendsLevel = jt.getLevel();
				while(jt.nextField(friendsLevel) != Token.END) {
					String fieldName2 = jt.getRelativeName();
					if("count".equals(fieldName2)) {
						jt.readInt();
					} else if("items".equals(fieldName2)) {
						// fillContentValues consumes one friend object per pass; both
						// ContentValues are cleared first so no column carries over from the
						// previous friend.
						while(jt.nextItem(friendsLevel + 1) != Token.END) {
							count++;
							userCV.clear();
							friendCV.clear();
							fillContentValues(userCV, USERTABLE_FIELD_MAPPING);
																
							// Example: first Ann and last Lee give name "Ann Lee"; with no
							// lastName the name is just "Ann".
							String fullName = userCV.getAsString("first_name");
							

							if (userCV.getAsString("last_name") != null) {
								fullName += " " + userCV.getAsString("last_name");
							}

							userCV.put("name", fullName);
														
							userCV.put("ntype", "FS");
							
							long nid = userCV.getAsLong("uid");
							if(oldFriendUIDs.contains(nid)) {
								oldFriendUIDs.remove(nid);
								// should it be updated at the end?							
							}
							// A user insert and a friend-link insert are queued for every friend,
							// including friends that are already stored.
							ops.add(ContentProviderOperation.newInsert(usersUri).withValues(userCV).build());
							
							friendCV.put("uid1", uid);
							friendCV.put("uid2", userCV.getAsLong("uid"));
							friendCV.put("ntype", "FS");
							ops.add(ContentProviderOperation.newInsert(friendsUri).withValues(friendCV).build());
						}
					}				
				}
				// One batch is applied per page. The returned item count drives the paging loop
				// below.
				applyBatch(ops);
				return count;
			}
		};
			
		int page = 0;
		int returnedFriends = 0;
		// Pages of 300 stay under the 500 cap, giving offsets 0, 300, 600 and so on. Paging
		// continues only while a page holds exactly 300 items.
		do {
			// max limit per request is 500
			InputStream is = FourSquareWebApi.getFriends(300, page);
			try {
				returnedFriends = friends_parser.parse(is);
			} finally {
				is.close();
			}
			// Example: pages of 300 and then 120 items stop after two requests; exactly 600
			// friends cause a third request that returns 0.
			page++;
		} while(returnedFriends == 300);
		
		// delete all remaining old friends
		
		// merge all delete operations
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Only the friend link is deleted; the user row for that uid stays. The selection is built
		// by concatenating the two numeric ids.
		for (long nid2 : oldFriendUIDs) {
			ops.add(ContentProviderOperation.newDelete(friendsUri).withSelection(
			"uid1 = " + "'" + uid + "' AND " + 
			"uid2 = '" + nid2 + "' AND " + 
			"ntype = 'FS'", null).build());
		}
		
		// Runs even when the list is empty, that is when every stored user came back in the
		// fetched pages.
		applyBatch(ops);
	}
	
	/**
	 * Makes one request for recent check-ins, using the fixed limit in FourSquareWebApi, and does
	 * no paging or deduplication.
	 */
	public void refreshCheckins() throws IOException
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path("social/posts/");
		final Uri postUri = builder.build();
		
		//TODO: add check delta from server
		
		final long uid = ensureCurrentIdIsValid();
		
		ParserHelper user_parser = new ParserHelper() {
			@Override
			public int onResultPart() throws IOException {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ContentValues cv = new ContentValues();
				int count = 0;
				
				// The response must open with an array named recent, and each element of that
				// array is one check-in object.
				jt.ensureNextToken(Token.START_ARRAY);
				jt.ensureFieldName("recent");

				int firstItemLevel = jt.getLevel();
				// One post row per check-in. The row starts with ntype, source_id set to the
				// current uid, and an empty target_id; the fields below are then added when
				// present.
				while(jt.nextItem(firstItemLevel) != Token.END) {
					cv.clear();						
					cv.put("ntype", "FS");
					cv.put("source_id", uid);
					cv.put("target_id", "");

					jt.ensureToken(Token.START_OBJECT);
					int level = firstItemLevel + 1;					
					while(jt.nextField(level) != Token.END) {
						String fieldName = jt.getRelativeName();
						// getField maps unknown names to NONE, so unrecognised fields fall through
						// without being stored.
						switch(getField(fieldName)) {
						case ID:
							cv.put("post_id", jt.readString());
							break;
						case SHOUT:
							cv.put("message", jt.readString());
							break;
						case CREATED_AT:
							cv.put("created_time", jt.readString());							
							break;					
						case USER:
							// From the nested user object only id is kept, as actor_id.
							jt.ensureToken(Token.START_OBJECT);
							int user_level = jt.getLevel();
							while(jt.nextField(user_level) != Token.END) {
								if(jt.getCurrentToken() == Token.VALUE) {
									if("id".equals(jt.getRelativeName())) {
										cv.put("actor_id", jt.readString());
									}
								}								
							}
							break;
						case VENUE:
							parseVenue(cv, jt);
							break;
						case PHOTOS:
							parsePhoto(cv ,jt);
							break;
						case NONE:
						default:
							break;
						}
					}
					
					// The insert is queued even when the check-in had no id or shout, so those
					// columns may simply be absent.
					ops.add(ContentProviderOperation.newInsert(postUri).withValues(cv).build());
					count++;					
				}
				applyBatch(ops);
				return count;
			}

			// Walks photos.items. A photo's own url field writes attachment_dot_href directly, and
			// sizes.items supplies a size-filtered url. Because cv.put replaces, whichever of
			// these is read last for the last photo wins.
			private void parsePhoto(ContentValues cv, JsonIterator jt) throws JsonParseException, IOException {
				jt.ensureToken(Token.START_OBJECT);
				int level = jt.getLevel();
				while(jt.nextField(level) != Token.END) {
					String fieldName = jt.getRelativeName();
					if("items".equals(fieldName)) {
						jt.ensureToken(Token.START_ARRAY);
						int photos_level = level + 1;
						while(jt.nextItem(photos_level) != Token.END) {
							jt.ensureToken(Token.START_OBJECT);
							int attribs_level = jt.getLevel();
							while(jt.nextField(attribs_level) != Token.END) {
								Field field = getField(jt.getRelativeName());
								switch (field) {
								case SIZES:
									jt.ensureToken(Token.START_OBJECT);
									int sizes_level = attribs_level + 1;									
									while(jt.nextField(sizes_level) != Token.END) {
										String itemfieldName = jt.getRelativeName();
										if("items".equals(itemfieldName)) {
											jt.ensureToken(Token.START_ARRAY);
											// read photo size and take the first item, that is in range of 300-600 px
											int photoSize_level = jt.getLevel();
											while(jt.nextItem(photoSize_level) != Token.END) {											
												jt.ensureToken(Token.START_OBJECT);
												int item_level = jt.getLevel();
												int width = 0;
												int hieght = 0;
												String url = null;
												while(jt.nextField(item_level) != Token.END) {
													switch (getField(jt.getRelativeName())) {
													case WIDTH:
														width = jt.readInt();
														break;
													case HEIGHT:
														hieght = jt.readInt();
														break;
													case URL:
														url = jt.readString();
														break;													
													default:
														break;
													}																								
												}
												
												// Both sides must be in 300–599. Example: 300x450 is
												// taken, while 600x400 is skipped because the width
												// is not below 600. The break leaves the size loop
												// after the first match.
												if(width < 600 && width >= 300 && hieght < 600 && hieght >= 300) {
													cv.put("attachment_dot_href", url);
													break;
												}
											}
										}
									}
									break;
								case URL:
									cv.put("attachment_dot_href", jt.readString());
									break;									
								case NONE:
								default:
									break;
								}
							}							
						}						
					}					
				}
			}

			// Copies the venue id, the name, and lat/lng from location into attachment columns as
			// strings; other venue fields are ignored.
			private void parseVenue(ContentValues cv, JsonIterator jt)
					throws IOException {
				jt.ensureToken(Token.START_OBJECT);
				int level = jt.getLevel();
				while(jt.nextField(level) != Token.END) {
					String fieldName = jt.getRelativeName();
					Field field = getField(fieldName);
					switch (field) {
						case ID:
							cv.put("attachment_dot_fb_checkin_dot_checkin_id", jt.readString());
							break;
						case NAME:
							cv.put("attachment_dot_name", jt.readString());										
							break;
						case LOCATION:
							jt.ensureToken(Token.START_OBJECT);
							int location_level = jt.getLevel();
							while(jt.nextField(location_level) != Token.END) {
								if(jt.getCurrentToken() == Token.VALUE) {
									if("lat".equals(jt.getRelativeName())) {
										cv.put("attachment_dot_fb_checkin_dot_lat", jt.readString());
									} else if("lng".equals(jt.getRelativeName())) {
										cv.put("attachment_dot_fb_checkin_dot_lon", jt.readString());											
									}									
								}								
							}							
							break;
						case NONE:
						default:
							break;
					}
				}				
			}			

		};
		
		InputStream is = FourSquareWebApi.getCheckins();
		try {
			user_parser.parse(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Both provider exceptions are logged and rethrown as IOException, so callers only deal with a
	 * single exception type.
	 */
	private void applyBatch(ArrayList<ContentProviderOperation> operations) throws IOException {		
		try {
			mContext.getContentResolver().applyBatch("com.tellerix.android.facebook.provider", operations);
		} catch (RemoteException e) {
			Log.d(TAG, e.getMessage());
			throw new IOException(e.getMessage());
		} catch (OperationApplicationException e) {
			Log.d(TAG, e.getMessage());
			throw new IOException(e.getMessage());
		}

	}
	
	/**
	 * Never returns null, so switch statements on its result cannot fail on unknown names.
	 */
	private static Field getField(String str){
		Field field = Field.fromString(str);
		if(field == null)
			field = Field.NONE;
		
		return field;
	}
	
	/**
	 * NONE has a null key, so the index maps null to NONE as well; any name not listed also
	 * resolves to NONE.
	 */
	private enum Field {
		NONE(null),
		USER("user"),
		PHOTOS("photos"),
		VENUE("venue"),
		CREATED_AT("createdAt"),
		SHOUT("shout"),
		ID("id"),
		NAME("name"),
		LOCATION("location"),
		URL("url"),
		SIZES("sizes"),
		WIDTH("width"),
		HEIGHT("height");

		private final String mStr;
		/**
		 * Filled once from values() when the enum class initialises, giving constant-time lookup
		 * by JSON name.
		 */
		private static final HashMap<String, Field> index = new HashMap<String, Field>(values().length){
			{
				for (Field f : Field.values()) {
					put(f.mStr, f);
				}
			}
		};

		private Field(String str) {
			mStr = str;
		}

		public static Field fromString(String str){
			Field value = index.get(str);
			if(value == null)
				value = NONE;
			return value;
		}
	}};
