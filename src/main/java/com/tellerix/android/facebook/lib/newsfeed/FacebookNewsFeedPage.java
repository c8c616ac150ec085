/*
 * Turns one row of a news-feed cursor into a typed page object. getInstance first classifies the
 * row in getNewsFeedType, which checks a content filter, then the message, description and type
 * columns, then the attachment JSON (check-in marker, media object or array, fb_object_type, first
 * media item's type) and finally the link column. It then builds the matching subclass. The base
 * constructor reads the columns every entry shares, parsing the JSON-valued ones with fallbacks to
 * empty or null values so one malformed column does not abort construction. getHref, isRich,
 * hasBitmap, buildFeedbackUri and the three-argument getBitmap are defaults that subclasses
 * override; the base getBitmap returns an already-completed Future that yields null.
 */
package com.tellerix.android.facebook.lib.newsfeed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.FacebookStreamContentFilter;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookNewsFeed;
import com.tellerix.android.facebook.lib.FacebookTaggedPlace;
import com.tellerix.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base 'page' in the News Feed.
 */
public abstract class FacebookNewsFeedPage {

	/**
	 * Each constant carries an integer code that is compared with the cursor's "type" column; in
	 * this code only WALL_POST's code is consulted, to tell wall posts from statuses.
	 */
	public enum FacebookFeedType {
		WALL_POST(56), LINK(80), APP_STORY(237), COMMENT_CREATED(257), LIKE_PHOTO_OR_LINK(245),
		LIKE_LINK(347), EVENT_CREATED(279), EVENT_JOINED(361), EVENT_COMMENT(308);

		private int code;

		FacebookFeedType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	//News Feed Entry Types
	public static enum NewsFeedType {
		/**
		 * These are the kinds getNewsFeedType chooses among, and each maps to one subclass in
		 * getInstance. UNKNOWN is the result for filtered rows and for rows that match no rule.
		 */
		STATUS, WALL_POST, LINK, PHOTO, ALBUM, SWF, VIDEO, CHECKIN, UNKNOWN
	}

	private static final String TAG = FacebookNewsFeed.class.getSimpleName();

	// URI templates
	public static final String FACEBOOK_PAGE_URI_TEMPLATE = "http://www.facebook.com/pages/%s/%s";
	static final String FACEBOOK_BASE_URI = "http://www.facebook.com";
	/**
	 * The album template takes the album id and then the owner. The photo template takes owner,
	 * album and photo ids in that order. The feedback template takes the post id and a numeric
	 * owner through %d.
	 */
	protected static final String ALBUM_KATANA_URI_TEMPLATE = "fb://album/%s?owner=%s";
	protected static final String PHOTO_KATANA_URI_TEMPLATE = "fb://photo/%s/%s/%s";
	protected static final String FEEDBACK_KATANA_URI_TEMPLATE = "fb://post/%s?owner=%d";

    // JSON attributes
    public static final String TYPE = "type";
    public static final String HREF = "href";
    public static final String CAPTION = "caption";
    public static final String MEDIA = "media";
    public static final String VIDEO = "video";
    public static final String SWF = "swf";
    public static final String DESCRIPTION = "description";
    public static final String ALBUM = "album";
    public static final String FB_OBJECT_ID = "fb_object_id";
    public static final String FB_OBJECT_TYPE = "fb_object_type";
    public static final String LINK = "link";
    public static final String PHOTO = "photo";
    public static final String NAME = "name";
	/**
	 * These are keys inside the place JSON column; PLACE_NAME shares the "name" key with NAME.
	 */
	public static final String PLACE_ID = "page_id";
	public static final String PLACE_NAME = "name";
	public static final String PLACE_PIC = "pic_large";

    public static final String PHOTO_COUNT = "photo_count";
    public static final String LINK_URL = "url";
    public static final String LINK_TITLE = "title";
    public static final String LINK_ID = "link_id";
    public static final String DISPLAY_URL = "display_url";
    public static final String LINK_SUMMARY = "summary";

    public static final String LINK_PICTURE = "picture";
    public static final String SOURCE_URL = "source_url";

    public static final String PHOTO_AID = "aid";
    public static final String PHOTO_PID = "pid";
    public static final String OWNER = "owner";
    public static final String SRC = "src";
    public static final String FBCHECKIN = "fb_checkin";

	/**
	 * The switch covers every NewsFeedType constant and getNewsFeedType only returns constants, so
	 * a page is created for every row. The cursor must already sit on the row, since every
	 * constructor reads from its current position.
	 */
	public static final FacebookNewsFeedPage getInstance(Cursor cursor) {
		FacebookNewsFeedPage page = null;
		switch (getNewsFeedType(cursor)) {
			case ALBUM: page = new FacebookNewsFeedAlbumPage(cursor);
				break;
			case CHECKIN: page = new FacebookNewsFeedCheckInPage(cursor);
				break;
			case LINK: page = new FacebookNewsFeedLinkPage(cursor);
				break;
			case PHOTO: page = new FacebookNewsFeedPhotoPage(cursor);
				break;
			case SWF: page = new FacebookNewsFeedSwfPage(cursor);
				break;
			case STATUS: page = new FacebookNewsFeedStatusPage(cursor);
				break;
			case WALL_POST: page = new FacebookNewsFeedWallPostPage(cursor);
				break;
			case VIDEO: page = new FacebookNewsFeedVideoPage(cursor);
				break;
			case UNKNOWN: page = new FacebookNewsFeedUnknownPage(cursor);
				break;
		}
		return page;
	}

	protected NewsFeedType mFeedType;
	protected String mPostId;
	protected String mMessage;
	protected String mDescription;
	protected Integer mLikesCount;
	protected boolean mUserLikes;
	protected Integer mCommentsCount;
	protected ArrayList<Long> mLikersIds;
	protected JSONObject mAttachment;
	protected JSONObject mLink;
	protected JSONArray mTaggs;
	protected List<Long> mTagsAsList;
	protected Long mActorId;
	protected Long mSourceId;
	protected long mTimestamp;
	protected FacebookTaggedPlace mPlace;
	protected boolean isStreamPost;

	/**
	 * Base News Feed Page Ctor
	 * @param cursor
	 */
	public FacebookNewsFeedPage(Cursor cursor) {
		// The JSON-valued columns below go through getJSONObject or try blocks, so a bad value is
		// logged at debug level and leaves an empty or null field instead of throwing out of the
		// constructor.
		this.mPostId = cursor.getString(cursor.getColumnIndex("post_id"));
		this.mMessage = cursor.getString(cursor.getColumnIndex("message"));
		this.mDescription = cursor.getString(cursor.getColumnIndex("description"));
		// Starting with an empty array keeps mTaggs non-null when tagged_ids is empty, "{}" or
		// unparsable, because the parsed array is assigned only on success.
		this.mTaggs = new JSONArray();
		this.mLikesCount = cursor.getInt(cursor.getColumnIndex("likes_count"));
		// Only the stored value 1 counts as liked; 0 or any other number gives false.
		this.mUserLikes = cursor.getInt(cursor.getColumnIndex("user_likes"))==1;
		this.mCommentsCount = cursor.getInt(cursor.getColumnIndex("comments_count"));
		try {
			// The list is created before parsing, so a null likers_list leaves it empty; for
			// example, "[12,34]" gives [12, 34].
			this.mLikersIds = new ArrayList<Long>();
			String likersIdsString = cursor.getString(cursor.getColumnIndex("likers_list"));
			if (likersIdsString != null) {
				JSONArray likersIdsArray = new JSONArray(likersIdsString);
				for (int i = 0; i < likersIdsArray.length(); i++) {
					mLikersIds.add(likersIdsArray.getLong(i));
				}
			}
		}
		catch (JSONException e) {
			Log.d(TAG, "Failed to parse likers IDs for post " + mPostId, e);
			mLikersIds = new ArrayList<Long>(); // Restore to empty so this does not show up.
		}
		String taggsString = cursor.getString(cursor.getColumnIndex("tagged_ids"));
		try {
			// "{}" is skipped because it is an object literal and would fail JSONArray parsing.
			if (!TextUtils.isEmpty(taggsString) && !"{}".equals(taggsString)) {
				this.mTaggs = new JSONArray(taggsString);
			}
		} catch (JSONException e) {
			Log.d(TAG, "Failed to parse taggs "+taggsString, e);
		}
		try {
			this.mAttachment = getJSONObject(cursor,"attachment");
		} catch (JSONException e) {
			Log.d(TAG, "Failed to parse attachment ", e);
			this.mAttachment = new JSONObject();
		}
		// This must run after mTaggs is settled above, because the list is derived from it.
		this.mTagsAsList=convertTagsJsonArrayToList();
		try {
			this.mLink = getJSONObject(cursor, "link");
		} catch (Exception e) {
			Log.d(TAG, "Failed to parse link ", e );
			this.mLink = new JSONObject();
		}
		this.mActorId=cursor.getLong(cursor.getColumnIndex("actor_id"));
		this.mSourceId=cursor.getLong(cursor.getColumnIndex("source_id"));
		//Convert to miliseconds, since other components in the system use Date() or System.currentMillis()
		this.mTimestamp=cursor.getLong(cursor.getColumnIndex("created_time"))*1000;
		try {
			// A missing or empty place column gives an empty object whose getString calls throw on
			// the absent keys, so the catch leaves mPlace null. All three keys must be present for
			// a place to be set.
			JSONObject place = getJSONObject(cursor, "place");
			if (place!=null) {
				mPlace = new FacebookTaggedPlace(
						place.getString(PLACE_ID),
						place.getString(PLACE_NAME),
						place.getString(PLACE_PIC)
				);
			} else {
				mPlace = null;
			}
		}catch (Exception e) {
			mPlace = null;
		}
		// As with user_likes, only the value 1 sets the flag.
		isStreamPost=cursor.getInt(cursor.getColumnIndex("is_stream_post"))==1;
	}

    /**
     * This returns an empty JSONObject when the column is absent (index -1) or its text is null or
     * empty, and parses the text otherwise. Only non-empty text that is not a valid JSON object
     * throws, so the result is never null.
     */
    private static JSONObject getJSONObject(Cursor cursor, String column) throws JSONException {
        final int index = cursor.getColumnIndex(column);
        final JSONObject toReturn;
        if (index != -1 && !TextUtils.isEmpty(cursor.getString(index))) {
            toReturn = new JSONObject(cursor.getString(index));
        } else {
            toReturn = new JSONObject();
        }
        return toReturn;
    }

	/**
	 * Determined the type of the NewsFeed entry
	 * @param cursor
	 * @return
	 */
	private static NewsFeedType getNewsFeedType(Cursor cursor) {
		// Filtered rows stay UNKNOWN. Otherwise a row with text defaults to STATUS or WALL_POST,
		// and the attachment rules below may replace that with a more specific kind, returning
		// early when they do.
		NewsFeedType newFeedType = NewsFeedType.UNKNOWN;
		if (!FacebookStreamContentFilter.shouldFilter(cursor)) {
			JSONObject attachment;
			final String message = cursor.getString(cursor.getColumnIndex("message"));
			final String description = cursor.getString(cursor.getColumnIndex("description"));
			//Defaults. May be changed depending on content below
			if (StringUtil.notEmptyStringField(message) || StringUtil.notEmptyStringField(description)) {
				// Any type code other than WALL_POST's, combined with text, gives STATUS.
				if (FacebookFeedType.WALL_POST.getCode()==cursor.getInt(cursor.getColumnIndex("type"))) {
					newFeedType=NewsFeedType.WALL_POST;
				}
				else {
					newFeedType=NewsFeedType.STATUS;
				}
			}
			try {
				// attachment becomes null only when the column text fails to parse, since
				// getJSONObject otherwise returns an object.
				attachment = getJSONObject(cursor, "attachment");
			} catch (JSONException e) {
				Log.d(TAG, "Failed to parse attachment ", e );
				attachment = null;
			}
			if (attachment!=null) {
				// A check-in marker takes precedence over every media rule.
				if (attachment.has(FacebookNewsFeedPage.FBCHECKIN)) {
					newFeedType= NewsFeedType.CHECKIN;
					return newFeedType;
				} else {
					if (attachment.has(FacebookNewsFeedPage.MEDIA)) {
						try {
							JSONArray media = null;
							JSONObject mediaObject = null;
							final boolean hasHref = attachment.has(FacebookNewsFeedPage.HREF);
							try {
								// An empty media object (names() is null) combined with an href is
								// treated as a link. A non-empty object passes on. A value that is
								// not an object throws and is ignored, so the array attempt below
								// still runs.
								mediaObject = attachment.getJSONObject(FacebookNewsFeedPage.MEDIA);
								if (mediaObject != null && mediaObject.names() != null) {
								} else {
									//If media is "null", the json string is not properly encoded:
									//a literal null is embedded instead of omitting it.
									if (hasHref) {
										newFeedType = NewsFeedType.LINK;
										return newFeedType;
									}
								}
							} catch (JSONException e) {
								//No object version, is it an array?
							}
							try {
								// If media is not an array (for example an object or a literal
								// null), an href makes the row a LINK; without an href the
								// remaining checks run on an empty array.
								media = attachment.getJSONArray(FacebookNewsFeedPage.MEDIA);
							} catch (JSONException e) {
								if (hasHref) {
									newFeedType = NewsFeedType.LINK;
									return newFeedType;
								}
								media = new JSONArray();
							}
							// For example, media [] together with an href gives LINK.
							if (media.length() == 0 && hasHref) {
								newFeedType = NewsFeedType.LINK;
								return newFeedType;
							}
							// fb_object_type is checked before the media item types. An album with
							// exactly one media item is shown as a PHOTO, and zero or several
							// items give ALBUM.
							if (attachment.has(FacebookNewsFeedPage.FB_OBJECT_TYPE)) {
								String type = attachment.getString(FacebookNewsFeedPage.FB_OBJECT_TYPE);
								if (type.equals(FacebookNewsFeedPage.ALBUM)) {
									newFeedType = media.length()==1?NewsFeedType.PHOTO:NewsFeedType.ALBUM;
									return newFeedType;
								}
								if (type.equals(FacebookNewsFeedPage.PHOTO)) {
									newFeedType = NewsFeedType.PHOTO;
									return newFeedType;
								}
							}
							// Only the first media item's type is examined. A first item without a
							// type throws, is logged, and leaves the row to the hasLinkAttached
							// check.
							if (media.length() > 0) {
								JSONObject firstMedia = media.getJSONObject(0);
								String type = firstMedia.getString(FacebookNewsFeedPage.TYPE);
								if (type.equals(FacebookNewsFeedPage.VIDEO)) {
									newFeedType = NewsFeedType.VIDEO;
									return newFeedType;
								}
								if (type.equals(FacebookNewsFeedPage.LINK)) {
									JSONObject link = null;
									try {
										link = getJSONObject(cursor, "link");
									} catch (Exception e) {
										Log.d(TAG, "Failed to parse link ", e);
										link = new JSONObject();
									}
									// A "link" item counts only with an href, or with a link
									// column whose url is present and is not the text "null".
									// Otherwise it falls through the remaining checks and then to
									// hasLinkAttached.
									if (hasHref || (link != null && link.has(LINK_URL) && !link.getString(LINK_URL).equals("null"))) {
										newFeedType = NewsFeedType.LINK;
										return newFeedType;
									}
								}
								if (type.equals(FacebookNewsFeedPage.PHOTO)) {
									newFeedType = NewsFeedType.PHOTO;
									return newFeedType;
								}
								if (type.equals(FacebookNewsFeedPage.SWF)) {
									newFeedType = NewsFeedType.SWF;
									return newFeedType;
								}
							}
						} catch (JSONException e) {
							Log.e(TAG, "failed to processAttachment", e);
						}
					}
				}
			}
			// This is reached only when no attachment rule returned early. A link column with a
			// non-empty link_id then overrides the STATUS or WALL_POST default.
			if (hasLinkAttached(cursor)){
				newFeedType=NewsFeedType.LINK;
			}
		}
		return newFeedType;
	}

	/**
	 * Tells if the Link object is from a LINK entry
	 * @param cursor
	 * @return
	 */
	private static boolean hasLinkAttached(Cursor cursor) {
		// optString yields an empty string for a missing link_id, so an absent or empty link
		// column gives false; a parse failure also leaves false.
		boolean hasLink=false;
		try {
			JSONObject link=getJSONObject(cursor,"link");
			String id = link.optString(LINK_ID);
			hasLink=!TextUtils.isEmpty(id);
		} catch (JSONException e) {
			//Very unlikely
		}
		return hasLink;
	}

	public abstract NewsFeedType getFeedType();

	public String getPostId() {
		return mPostId;
	}

	public String getMessage() {
		return mMessage;
	}

    public String getDescription() {
        return mDescription;
    }

	/**
	 * The message may start or end with the href, so we strip it
	 */
	public String getDelinkfiedMessage() {
		// For example, with href H the message " H look " is trimmed to "H look", loses the prefix
		// and is trimmed to "look". A message that is only the href becomes empty. The base
		// getHref returns null, so here the message is only trimmed.
		String message = getMessage();
		if (message != null) {
			message = message.trim();
			String href = getHref();
			if (href != null) {
				boolean modified = false;
				if (message.startsWith(href)) {
					message = message.substring(href.length());
					modified = true;
				}
				if (message.endsWith(href)) {
					message = message.substring(0, message.length() - href.length());
					modified = true;
				}
				if (modified) {
					message = message.trim();
				}
			}
		}
		return message;
	}

    public String getHref() {
        return null;
    }

	public Integer getLikesCount() {
		return mLikesCount;
	}

	/**
	 * Returns the likes count excluding the current user's like. */
	public Integer getLikesCountWithoutCurrentUser() {
		// For example, 5 likes with user_likes set gives 4; without the flag it gives 5.
		return mUserLikes?mLikesCount-1:mLikesCount;
	}

	public boolean getUserLikes(){
		return mUserLikes;
	}

	public Integer getCommentsCount() {
		return mCommentsCount;
	}

	public JSONArray getTaggs() {
		return mTaggs;
	}

	public List<Long> getTaggedIdsAsList() {
		return mTagsAsList;
	}

	public JSONObject getAttachment() {
		return mAttachment;
	}

	public Long getActorId() {
		return mActorId;
	}

	public long getSourceId() {
		return mSourceId;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public ArrayList<Long> getLikersIds() {
		return mLikersIds;
	}

	/**
	 * @return Places where the user was tagged if not null
	 */
	public FacebookTaggedPlace getPlace() {
		return mPlace;
	}

	public boolean isRich() {
		return false;
	}

	public boolean hasBitmap() {
		return false;
	}

	public boolean isStreamPost() {
		return isStreamPost;
	}

	/**
	 * Converts the tags JSON array to a List
	 * @return List of tagged id:s
	 */
	private List<Long> convertTagsJsonArrayToList() {
		// Each element is either a bare number or an object whose "subject" is read as a long.
		// Other element types are skipped, and an object whose subject can't be read as a long is
		// dropped by the catch. For example, [7, {"subject":9}, "x"] gives [7, 9]. An empty array
		// gives an immutable empty list.
		List<Long> tags;
		if (mTaggs != null && mTaggs.length()!=0) {
			tags = new ArrayList<Long>();
			for (int index=0; index<mTaggs.length(); index++) {
				try {
					final Object value = mTaggs.get(index);
					if(value instanceof Long || value instanceof Integer) {
						tags.add(((Number) value).longValue());
					} else if(value instanceof JSONObject) {
						tags.add(((JSONObject) value).getLong("subject"));
					}
				} catch (JSONException e) {
					//This should never happen
				}
			}
		} else {
			tags = Collections.emptyList();
		}
		return tags;
	}

	/**
	 * Both size-less overloads delegate with maxFilesize -1.
	 */
	public final Future<Bitmap> getBitmap(final FacebookLib lib, final ContentObserver handler) {
		return getBitmap(lib, handler, -1);
	}

	public final Future<Bitmap> getBitmap(final FacebookLib lib, final FacebookLib.BitmapDownloadCallback handler) {
		return getBitmap(lib, handler, -1);
	}

	/**
	 * Wraps the observer in a download callback that notifies it
	 * on success as well as on failure.
	 * @param lib
	 * @param handler
	 * @param maxFilesize
	 * @return
	 */
	public final Future<Bitmap> getBitmap(final FacebookLib lib, final ContentObserver handler, long maxFilesize) {
		// The observer gets onChange(true) on both success and failure, so it learns only that the
		// download finished, not whether it worked.
		return getBitmap(lib, new FacebookLib.BitmapDownloadCallback() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				if (handler != null) {
					handler.onChange(true);
				}
			}
			@Override
			public void onFailure(int faultyHttpCode) {
				if (handler != null) {
					handler.onChange(true);
				}
			}
		}, maxFilesize);
	}

	public Future<Bitmap> getBitmap(FacebookLib lib, FacebookLib.BitmapDownloadCallback handler, long maxFilesize) {
		// A base page has no image, so the Future is already done, can't be cancelled, ignores lib
		// and handler, and yields null from both get methods.
		return new Future<Bitmap>() {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}
			@Override
			public boolean isCancelled() {
				return false;
			}
			@Override
			public boolean isDone() {
				return true;
			}
			@Override
			public Bitmap get() throws InterruptedException, ExecutionException {
				return null;
			}
			@Override
			public Bitmap get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
					TimeoutException {
				return null;
			}
		};
	}

	/**
	 * Creates an Uri to the feedback of the post.
	 */
	public Uri buildFeedbackUri() {
		final Uri uri;
		// Both an actor id and a non-empty post id are required, otherwise the result is null. The
		// post id fills the %s and the actor id the %d of the template.
		if (mActorId != null && !TextUtils.isEmpty(mPostId)) {
			uri = Uri.parse(String.format(FEEDBACK_KATANA_URI_TEMPLATE, mPostId, mActorId));
		} else {
			uri = null;
		}
		return uri;
	}

}
