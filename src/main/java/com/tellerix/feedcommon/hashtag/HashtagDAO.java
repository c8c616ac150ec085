/*
 * Client-side access to the hashtag provider. Posts are queried through the Items URI in
 * sPostsProjection column order, newest first, and written as one applyBatch of inserts. Tags,
 * trends and cleanup go through ContentResolver.call, using method names from CallMethod. The tag
 * list is cached in static fields under the class lock: getTags fills the cache and updateTags
 * clears it. fillCursor and readCursor convert a HashtagItemInfo to and from a row in projection
 * order.
 */
package com.tellerix.feedcommon.hashtag;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tellerix.feedcommon.hashtag.HashtagContract.HashtagItemsTable;

import java.util.ArrayList;

public class HashtagDAO {
	
	/**
	 * Column order is a contract. readCursor reads by index and fillCursor writes by position, so
	 * adding or moving a column means changing all three together.
	 */
	public static final String[] sPostsProjection = { 
		HashtagItemsTable.ID,
		HashtagItemsTable.IMAGE_URL,
		HashtagItemsTable.IMAGE_WIDTH, 
		HashtagItemsTable.IMAGE_HEIGHT,
		HashtagItemsTable.TITLE, 
		HashtagItemsTable.AUTHOR_NAME,
		HashtagItemsTable.MESSAGE, 
		HashtagItemsTable.HASHTAGS,
		HashtagItemsTable.INTENT_DATA, 
		HashtagItemsTable.POST_ID,
		HashtagItemsTable.FEED,
		HashtagItemsTable.CREATE_TIME,
		HashtagItemsTable.IS_VIDEO,
		HashtagItemsTable.FETCH_TIME
	};
	
	/**
	 * Default row limit for cleanupDB(ctx); the provider gets it as the call's string argument.
	 */
	private static final int MAX_POSTS_STORAGE_SIZE = 100;

	private HashtagDAO() {
		// no instances
	}

	public static Cursor queryHashtagPosts(Context ctx) {
		return queryHashtagPosts(ctx,
				HashtagContract.Items.CONTENT_URI);
	}

	public static Cursor queryHashtagPosts(Context ctx, Uri uri) {
		return queryHashtagPosts(ctx, uri, null);
	}

	/**
	 * A null feed returns posts from all feeds; otherwise it filters by the feed's id, e.g.
	 * TWITTER gives selection feed = ? with argument "tw". Rows come newest first by create_time.
	 */
	public static Cursor queryHashtagPosts(Context ctx, Uri uri,
			NetworkType feed) {
		ContentResolver cr = ctx.getContentResolver();
		String selection = null;
		String[] selectionArgs = null;
		if (feed != null) {
			selection = HashtagItemsTable.FEED + " = ?";
			selectionArgs = new String[] { feed.id };
		}
		return cr.query(uri, sPostsProjection, selection,
				selectionArgs,
				HashtagItemsTable.CREATE_TIME + " DESC");
	}

	// *** for queryHashtagPosts() ***

	
	public static void fillCursor(MatrixCursor cursor, HashtagItemInfo info) {

		// The values are in the same order as sPostsProjection, and isVideo is stored as 1 or 0
		// just as insertHashtagItems stores it.
		Object[] row = {
				info.id,
				info.imgUrl, 
				info.imgWidth,
				info.imgHeight,
				info.title,
				info.authorName,
				info.message,
				info.tag,
				info.intentData,
				info.postId,
				info.feed,
				info.createTime,
				info.isVideo?1:0,
				info.fetchTime
			};
		cursor.addRow(row);
	}
	
	/**
	 * The cursor must already be on a row whose columns follow sPostsProjection. An unknown feed
	 * id becomes null through NetworkType.byId, and isVideo is true only for 1.
	 */
	public static HashtagItemInfo readCursor(Cursor c) {
		int i = 0;
		HashtagItemInfo item = new HashtagItemInfo();
		item.id = c.getLong(i++);
		item.imgUrl = c.getString(i++);
		item.imgWidth = c.getInt(i++);
		item.imgHeight = c.getInt(i++);
		item.title = c.getString(i++);
		item.authorName = c.getString(i++);
		item.message = c.getString(i++);
		item.tag = c.getString(i++);
		item.intentData = c.getString(i++);
		item.postId = c.getString(i++);
		item.feed = NetworkType.byId(c
				.getString(i++));
		item.createTime = c.getLong(i++);
		item.isVideo = c.getInt(i++) == 1;
		item.fetchTime = c.getLong(i++);
		return item;
	}

	/**
	 * Returns max(post_id) over this feed's rows whose hashtags contain the tag as a whole word.
	 * It returns null when the hashtag is empty, the feed is null or nothing matches. post_id is
	 * TEXT, so max compares strings: "9" beats "10".
	 */
	public static String selectLatestHashtagPostId(Context ctx,
			NetworkType feed, String hashtag) {
		if (!TextUtils.isEmpty(hashtag) && feed != null) {
			// Backslash, % and _ are escaped so the tag matches literally. The spaces around it
			// rely on the tweakTagForDB format: "cats" becomes "% cats %", which matches " dogs
			// cats " but not " catsup ".
			return selectSingleStringValue(ctx, HashtagContract.Items.CONTENT_URI,
					new String[] { "max(" + HashtagItemsTable.POST_ID + ")" },
					HashtagItemsTable.FEED + " = ? AND "
							+ HashtagItemsTable.HASHTAGS + " LIKE ? ESCAPE '\\'",
					new String[] { feed.id, "% " + hashtag.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + " %" });
		}

		return null;
	}

	/**
	 * Returns column 0 of the first row as a string, or null when there is no row. The finally
	 * block closes the cursor even if reading throws.
	 */
	private static String selectSingleStringValue(Context ctx, Uri uri,
			String[] projection, String selection, String[] selectionArgs) {
		String result = null;
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The cache is read and written only inside the synchronized getTags and updateTags, so both
	 * fields change together under the class lock.
	 */
	private static boolean sTagsValid;

	private static String[] sTags;

	/**
	 * Asks the provider only when the cache is invalid and treats a missing array as empty. It
	 * returns a clone so callers cannot change the cached array.
	 */
	public static synchronized String[] getTags(Context ctx) {
		if (sTagsValid == false) {
			Bundle extras = ctx.getContentResolver().call(
					HashtagContract.TagsList.CONTENT_URI,
					HashtagContract.CallMethod.GET_TAGS.name(), null, null);
			String[] data = extras
					.getStringArray(HashtagContract.TagsList.EXTRA_TAGS_KEY);
			if (data == null) {
				data = new String[0];
			}
			sTags = data;
			sTagsValid = true;
		}
		return sTags.clone();
	}

	/**
	 * After sending SET_TAGS it drops the cache instead of storing the tags, so the next getTags
	 * reads back what the provider actually kept.
	 */
	public static synchronized void updateTags(Context ctx, String[] tags) {
		Bundle extras = new Bundle();
		extras.putStringArray(HashtagContract.TagsList.EXTRA_TAGS_KEY,
				tags);
		ctx.getContentResolver().call(
				HashtagContract.TagsList.CONTENT_URI,
				HashtagContract.CallMethod.SET_TAGS.name(), null, extras);
		sTagsValid = false;
		sTags = null;
	}

	/**
	 * Bundle.getLong gives 0 when the provider sent no timestamp.
	 */
	public static long getTrendsLastUpdated(Context ctx) {
		Bundle extras = ctx.getContentResolver().call(
				HashtagContract.TrendsList.CONTENT_URI,
				HashtagContract.CallMethod.GET_TRENDS_LAST_UPDATED.name(), null, null);
		return extras.getLong(HashtagContract.TrendsList.EXTRA_TRENDS_LAST_UPDATED_KEY);
	}

	/**
	 * Trends are not cached; each call asks the provider, and a missing array becomes an empty
	 * one.
	 */
	public static String[] getTrends(Context ctx) {
		Bundle extras = ctx.getContentResolver().call(
				HashtagContract.TrendsList.CONTENT_URI,
				HashtagContract.CallMethod.GET_TRENDS.name(), null, null);
		String[] data = extras.getStringArray(HashtagContract.TrendsList.EXTRA_TRENDS_KEY);
		if (data == null) {
			data = new String[0];
		}
		return data;
	}

	public static void updateTrends(Context ctx, String[] trends) {
		Bundle extras = new Bundle();
		extras.putStringArray(HashtagContract.TrendsList.EXTRA_TRENDS_KEY, trends);
		ctx.getContentResolver().call(
				HashtagContract.TrendsList.CONTENT_URI,
				HashtagContract.CallMethod.SET_TRENDS.name(), null, extras);
	}

	/**
	 * Returns at once for null or empty input. Each item becomes one insert, and id is set only
	 * when defined, otherwise the table assigns it. item.tag must be non-null, because
	 * tweakTagForDB calls startsWith on it. All inserts go in one applyBatch, and its exceptions
	 * reach the caller.
	 */
	public static void insertHashtagItems(Context ctx, NetworkType feed,
			HashtagItemInfo... items) throws RemoteException,
			OperationApplicationException {
		if (items == null || items.length == 0) {
			return;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (HashtagItemInfo item : items) {
			final Builder builder = ContentProviderOperation
					.newInsert(HashtagContract.Items.CONTENT_URI);
			if(item.id != HashtagItemInfo.UNDEFINED_ID)
			{
				builder.withValue(HashtagItemsTable.ID, item.id);
			}
			builder.withValue(HashtagItemsTable.IMAGE_URL, item.imgUrl)
					.withValue(HashtagItemsTable.IMAGE_WIDTH,
							item.imgWidth)
					.withValue(HashtagItemsTable.IMAGE_HEIGHT,
							item.imgHeight)
					.withValue(HashtagItemsTable.TITLE, item.title)
					.withValue(HashtagItemsTable.AUTHOR_NAME,
							item.authorName)
					.withValue(HashtagItemsTable.MESSAGE, item.message)
					.withValue(HashtagItemsTable.HASHTAGS,
							HashtagItemInfo.tweakTagForDB(item.tag))
					.withValue(HashtagItemsTable.INTENT_DATA,
							item.intentData)
					.withValue(HashtagItemsTable.POST_ID, item.postId)
					.withValue(HashtagItemsTable.FEED,
							item.feed != null ? item.feed.id
									: null)
					.withValue(HashtagItemsTable.CREATE_TIME,
							item.createTime)
					.withValue(HashtagItemsTable.IS_VIDEO,
							item.isVideo ? 1 : 0)
					.withValue(HashtagItemsTable.FETCH_TIME,
							item.fetchTime);
			ops.add(builder.build());
		}
		ctx.getContentResolver().applyBatch(HashtagContract.AUTHORITY, ops);
	}


	/**
	 * One delete on the Items URI with no selection, so it asks the provider to remove every post.
	 */
	public static void clearDB(Context ctx) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final Builder builder = ContentProviderOperation
				.newDelete(HashtagContract.Items.CONTENT_URI);
		ops.add(builder.build());
		ctx.getContentResolver().applyBatch(HashtagContract.AUTHORITY, ops);
	}

    public static void cleanupDB(Context ctx) {
	    cleanupDB(ctx, MAX_POSTS_STORAGE_SIZE);
    }
	/**
	 * maxItems is sent as the call's string argument, e.g. 100 becomes "100", for the provider's
	 * CLEANUP method to parse.
	 */
	public static void cleanupDB(Context ctx, int maxItems) {
		ctx.getContentResolver().call(HashtagContract.Items.CONTENT_URI,
				HashtagContract.CallMethod.CLEANUP.name(), String.valueOf(maxItems), null);
    }

}
