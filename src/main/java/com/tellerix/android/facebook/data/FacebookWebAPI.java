/*
 * Talks to the Graph server over HttpURLConnection and reshapes its JSON answers into flat rows,
 * returned as JSONCursor or JSONArray. Public calls name a path and query pairs and go through
 * get, post or multipart into request and read; the answer's data array then goes to row builders
 * such as userRows, postRows, streamRow and albumRows. Small helpers (from, target, count, tags,
 * picture, seconds) pull ids, totals and times out of nested objects. The only state is the two
 * volatile statics set by setToken and setLocale, which most calls read when they build their
 * request. Refused tokens surface as AuthenticationFailure and other HTTP errors as IOException,
 * though several calls log failures and return null instead.
 */
package com.tellerix.android.facebook.data;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FBEventRSVPStatus;
import com.tellerix.android.facebook.lib.FacebookCheckin;
import com.tellerix.android.facebook.lib.FacebookNewsFeed;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;
import com.tellerix.android.facebook.util.JSONCursor;
import com.tellerix.android.facebook.util.UriUtils;

/**
 * The Graph API client of the Facebook library. Every call carries the process-wide token and
 * returns flat rows named as the provider's tables (INQFacebookContract.Tables), so that callers
 * copy them column by column. Nested Graph objects are flattened here.
 */
public class FacebookWebAPI {

	public static final String TAG = "FacebookWebAPI";

	/** The Graph server; its system property (FacebookConsts) points it at the local one. */
	public static final String GRAPH_BASE_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/";

	/** What the library's calls need: reading the stream, photos, events, check-ins and notifications, and posting. */
	public static final String[] PERMISSIONS = { "read_stream", "publish_stream", "user_photos", "friends_photos",
			"user_events", "friends_events", "rsvp_event", "user_checkins", "friends_checkins", "publish_checkins",
			"manage_notifications" };

	/**
	 * Fields asked for each user; userRows reads id, the name parts, picture and updated_time from
	 * them.
	 */
	private static final String USER_FIELDS = "id,name,first_name,middle_name,last_name,picture,updated_time";
	/**
	 * Fields of a post that postRows, streamRow, following and attachment read; likes and comments
	 * come back as connection objects that count() reduces to totals.
	 */
	private static final String POST_FIELDS = "id,type,from,to,message,description,story,name,caption,link,picture,created_time,updated_time,place,with_tags,likes,comments";

	// Graph post types in the stream codes of FacebookNewsFeedPage.FacebookFeedType and FQL.
	private static final Map<String, Integer> STREAM_TYPES = new HashMap<String, Integer>();
	static {
		// Filled once at class load and only read afterwards, by type(); a Graph type not in the
		// map falls back to the status code there.
		STREAM_TYPES.put("status", 46);
		STREAM_TYPES.put("link", 80);
		STREAM_TYPES.put("video", 128);
		STREAM_TYPES.put("photo", 247);
		STREAM_TYPES.put("checkin", 285);
	}

	/**
	 * Volatile so a token set on one thread is seen by requests built on another; while it is
	 * null, encode drops the access_token pair and requests go out without one.
	 */
	private static volatile String sToken;
	/**
	 * Optional; request adds it as the locale parameter only when non-null, and multipart never
	 * sends it.
	 */
	private static volatile String sLocale;

	/** Counts and the current user's part in a post that a refresh did not download again. */
	public static class PostFollowingData {
		/**
		 * Totals as count() gives them: summary.total_count, else count, else the size of the data
		 * array.
		 */
		public long likesCount;
		public long commentsCount;
		/**
		 * True when any liker in the downloaded likes data has the current user's id; likers
		 * beyond what the answer included are not seen.
		 */
		public boolean userLikes;
		/**
		 * Only comments whose from.id equals the current user, in answer order, with their time in
		 * seconds.
		 */
		public List<Comment> userComments = new ArrayList<Comment>();

		public static class Comment {
			public String id;
			public String text;
			public long time;
		}
	}

	/** BitmapFactory stops at a skip() of 0 before the end of a slow stream; this one reads on. */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			// Keeps skipping until n bytes are consumed. Example: n=10 and in.skip gives 4 then 0;
			// read() returns a byte, so total becomes 5 and the next round asks for the remaining
			// 5.
			long total = 0;
			while (total < n) {
				// Asks only for what is left, so a partial skip is topped up by the next round.
				long skipped = in.skip(n - total);
				if (skipped == 0) {
					// read() goes through FilterInputStream to the wrapped stream; -1 means the
					// end, so the short total is returned and the caller sees fewer than n bytes
					// skipped.
					if (read() < 0) {
						break;
					}
					skipped = 1;
				}
				total += skipped;
			}
			return total;
		}
	}

	/**
	 * Calls read the token afresh each time they build a request, so a new token applies from the
	 * next request on.
	 */
	public static void setToken(String token) {
		sToken = token;
	}

	public static String getToken() {
		return sToken;
	}

	/**
	 * Passed through as given; null stops the locale parameter from being sent.
	 */
	public static void setLocale(String locale) {
		sLocale = locale;
	}

	// ---- users and friends

	public static Pair<Long, String> getCurrentUserInfo() throws IOException, AuthenticationFailure {
		// optLong gives 0 and optString an empty string when the answer lacks id or name.
		JSONObject me = get("me", "fields", "id,name");
		return new Pair<Long, String>(me.optLong("id"), me.optString("name"));
	}

	public static JSONCursor getFriends() throws IOException, JSONException, AuthenticationFailure {
		return getFriends(null);
	}

	/** Friends as user rows; a projection keeps only the named columns. */
	public static JSONCursor getFriends(String[] projection) throws IOException, JSONException, AuthenticationFailure {
		// Reads the data array of one answer; any paging links in it are not followed.
		JSONArray friends = data(get("me/friends", "fields", USER_FIELDS));
		return new JSONCursor(userRows(friends, projection));
	}

	public static JSONCursor getFriendsInPages(String[] projection, int limit, int offset)
			throws IOException, JSONException, AuthenticationFailure {
		// limit and offset are sent as given, negative values too, since params drops only null
		// values.
		JSONArray friends = data(get("me/friends", "fields", USER_FIELDS, "limit", String.valueOf(limit),
				"offset", String.valueOf(offset)));
		return new JSONCursor(userRows(friends, projection));
	}

	/** The friends that the user has most to do with, as ranked by the server. */
	public static JSONCursor getTopFriends(int count) throws IOException, AuthenticationFailure {
		// Rank is the 1-based position in the answer, so the first friend returned gets rank 1.
		JSONArray friends = data(get("me/friends", "fields", USER_FIELDS, "limit", String.valueOf(count)));
		JSONArray rows = userRows(friends, null);
		try {
			for (int i = 0; i < rows.length(); i++) {
				rows.getJSONObject(i).put("rank", i + 1);
			}
		} catch (JSONException e) {
			// Turns the checked JSONException into an IOException with it as the cause.
			throw new IOException(e);
		}
		return new JSONCursor(rows);
	}

	/** Rows of the friend table: uid1 is the current user, uid2 the friend. */
	public static JSONCursor getFriendsIds() throws IOException, AuthenticationFailure {
		// Costs a separate request for the current user's id before the friends request.
		long me = getCurrentUserInfo().first;
		JSONArray friends = data(get("me/friends", "fields", "id"));
		JSONArray rows = new JSONArray();
		try {
			for (int i = 0; i < friends.length(); i++) {
				// getLong throws if an entry lacks a numeric id, which becomes an IOException
				// below.
				rows.put(new JSONObject().put("uid1", me).put("uid2", friends.getJSONObject(i).getLong("id")));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return new JSONCursor(rows);
	}

	public static JSONCursor getUsers(Collection<Long> uids) throws IOException, AuthenticationFailure {
		// Null or empty uids give an empty cursor without any request, through byIds.
		return new JSONCursor(userRows(byIds(uids, USER_FIELDS), null));
	}

	/** Users whose profile changed after the given time (seconds). */
	public static JSONCursor getUpdatedUsers(long since) throws IOException, JSONException, AuthenticationFailure {
		// Filters on the client: all friends of one answer are fetched and kept only when
		// updated_time is strictly greater than since; a missing or unreadable time counts as 0.
		JSONArray friends = data(get("me/friends", "fields", USER_FIELDS));
		JSONArray rows = new JSONArray();
		for (int i = 0; i < friends.length(); i++) {
			if (seconds(friends.getJSONObject(i).opt("updated_time")) > since) {
				rows.put(friends.getJSONObject(i));
			}
		}
		return new JSONCursor(userRows(rows, null));
	}

	/** Identity rows (name and picture of anyone met in the feed) with isfriend set. */
	public static JSONArray getIdentities(List<Long> uids) throws IOException, AuthenticationFailure {
		// The projection keeps only identity columns; isfriend is added afterwards, so the
		// projection does not remove it.
		JSONArray users = userRows(byIds(uids, USER_FIELDS), new String[] { "uid", "name", "first_name",
				"middle_name", "last_name", "pic_square" });
		Set<Long> friends = new HashSet<Long>();
		try {
			// A second request for friend ids; a uid not in this set gets isfriend 0.
			JSONArray list = data(get("me/friends", "fields", "id"));
			for (int i = 0; i < list.length(); i++) {
				friends.add(list.getJSONObject(i).getLong("id"));
			}
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				u.put("isfriend", friends.contains(u.getLong("uid")) ? 1 : 0);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return users;
	}

	/** The same identities as rows, for FacebookLib's uncached reads. */
	public static JSONCursor getIdentities(ArrayList<Long> uids) throws IOException, AuthenticationFailure {
		// The overload is picked by the ArrayList static type; the cast selects the List version,
		// so this does not call itself.
		return new JSONCursor(getIdentities((List<Long>) uids));
	}

	/** The Graph shape of the friends list, with pictures. */
	public static JSONObject requestFriends(String token) throws IOException, JSONException {
		try {
			// Uses the token passed in, not the stored one; a refused token is rethrown as an
			// IOException with the failure as its cause.
			return request("GET", "me/friends", token, params("fields", USER_FIELDS));
		} catch (AuthenticationFailure e) {
			throw new IOException(e);
		}
	}

	// ---- news feed and posts

	public static JSONCursor getNewsFeed(long since, int limit) throws IOException, AuthenticationFailure {
		// until -1 means no upper bound.
		return getNewsFeed(since, -1, limit);
	}

	/** Feed rows newer than since and older than until (seconds; -1 = no bound), newest first. */
	public static JSONCursor getNewsFeed(long since, long until, int limit) throws IOException, AuthenticationFailure {
		// A bound of -1 maps to null, which params drops. Example: since 100, until -1, limit 20
		// sends fields, date_format=U, since=100 and limit=20, then the token.
		JSONObject resp = get("me/home", "fields", POST_FIELDS, "date_format", "U",
				"since", since > -1 ? String.valueOf(since) : null,
				"until", until > -1 ? String.valueOf(until) : null,
				"limit", limit > -1 ? String.valueOf(limit) : null);
		// getCurrentUserInfo runs after the feed request, one more request, so postRows can set
		// user_likes.
		return new JSONCursor(postRows(data(resp), getCurrentUserInfo().first));
	}

	public static JSONCursor getPosts(String[] postIds) throws IOException, AuthenticationFailure {
		// byIds keeps the order of postIds and drops ids the server did not answer.
		return new JSONCursor(postRows(byIds(java.util.Arrays.asList(postIds), POST_FIELDS), getCurrentUserInfo().first));
	}

	/** Current rows of stored posts; posts gone from the server are left out. */
	public static JSONCursor getPostsUpdates(String[] postIds) throws IOException, AuthenticationFailure {
		// Same request as getPosts; gone posts are left out because byIds skips ids missing from
		// the answer.
		return getPosts(postIds);
	}

	/** post_id and tagged_ids of the photo posts of the given feed. */
	public static JSONCursor getTaggedIds(FacebookNewsFeed feed) throws IOException, JSONException, AuthenticationFailure {
		List<String> ids = new ArrayList<String>();
		for (FacebookNewsFeedPage page : feed) {
			ids.add(page.getPostId());
		}
		// One request for all ids; posts the server does not return are missing from the rows.
		JSONArray posts = byIds(ids, "id,with_tags");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			// tagged_ids is a JSON string, [] when the post has no with_tags.
			rows.put(new JSONObject().put("post_id", p.getString("id")).put("tagged_ids", tags(p.optJSONObject("with_tags"))));
		}
		return new JSONCursor(rows);
	}

	/** Stream rows of each source's wall since its time; custom data holds the counts of every post seen. */
	public static JSONCursor getLatestPost(long currentUserId, List<Long> sourceIds, Map<Long, Long> sinceMap, long limit)
			throws IOException, AuthenticationFailure {
		JSONArray rows = new JSONArray();
		// Maps each source id to its posts' PostFollowingData keyed by post id; it ends up as the
		// cursor's custom data.
		Map<Long, Map<String, PostFollowingData>> following = new HashMap<Long, Map<String, PostFollowingData>>();
		try {
			for (Long source : sourceIds) {
				// A null map or a source missing from it uses -1, so every post of that source is
				// new.
				long since = sinceMap != null && sinceMap.get(source) != null ? sinceMap.get(source) : -1;
				// One request per source, in sourceIds order; since is not sent, the time filter
				// runs below.
				JSONArray posts = data(get(source + "/feed", "fields", POST_FIELDS, "date_format", "U",
						"limit", String.valueOf(limit)));
				Map<String, PostFollowingData> seen = new HashMap<String, PostFollowingData>();
				for (int i = 0; i < posts.length(); i++) {
					JSONObject p = posts.getJSONObject(i);
					// Every downloaded post is recorded, also those at or before since, so callers
					// can refresh counts of posts they already store.
					seen.put(p.getString("id"), following(p, currentUserId));
					// Strictly newer: a post created exactly at since is not a new row.
					if (seconds(p.opt("created_time")) > since) {
						rows.put(streamRow(p));
					}
				}
				following.put(source, seen);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		JSONCursor cursor = new JSONCursor(rows);
		cursor.setCustomData(following);
		return cursor;
	}

	public static JSONCursor getLatestPost(List<Long> sourceIds, Map<Long, Long> sinceMap, long limit)
			throws IOException, JSONException, AuthenticationFailure {
		// Looks up the current user first, one extra request.
		return getLatestPost(getCurrentUserInfo().first, sourceIds, sinceMap, limit);
	}

	public static JSONCursor getLatestPosts(long pageId, int offset, int limit) throws IOException, JSONException, AuthenticationFailure {
		// Paged by offset and limit, with no time filter and no following data, unlike
		// getLatestPost.
		JSONArray posts = data(get(pageId + "/feed", "fields", POST_FIELDS, "date_format", "U",
				"offset", String.valueOf(offset), "limit", String.valueOf(limit)));
		JSONArray rows = new JSONArray();
		for (int i = 0; i < posts.length(); i++) {
			rows.put(streamRow(posts.getJSONObject(i)));
		}
		return new JSONCursor(rows);
	}

	/** Media rows (pictures and links) of a post's attachment. */
	public static JSONCursor getPostMedia(String postId) throws IOException, AuthenticationFailure {
		// object_id is added to the usual post fields to fill photo_dot_pid.
		JSONObject p = get(postId, "fields", POST_FIELDS + ",object_id");
		JSONArray rows = new JSONArray();
		try {
			// At most one media row, and only for a post with a picture; others give an empty
			// cursor.
			if (p.has("picture")) {
				rows.put(new JSONObject().put("post_id", postId).put("src", p.getString("picture"))
						.put("href", p.optString("link")).put("alt", p.optString("name"))
						.put("type", "photo".equals(p.optString("type")) ? "photo" : "link")
						.put("photo_dot_pid", p.optString("object_id")).put("photo_dot_aid", "")
						.put("photo_dot_owner", p.optJSONObject("from") != null ? p.getJSONObject("from").optString("id") : "")
						.put("ntype", "FB"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return new JSONCursor(rows);
	}

	/** The post with its people, comments and likes: keys user, identity, comment. */
	public static JSONObject getPostDeep(String postId, long currentUserId, int likesLimit, int commentsLimit)
			throws IOException, JSONException, AuthenticationFailure {
		// The nested limit modifiers cap the likes and comments connections at the given counts.
		JSONObject p = get(postId, "fields", "id,from,likes.limit(" + likesLimit + "),comments.limit(" + commentsLimit + ")",
				"date_format", "U");
		List<Long> people = new ArrayList<Long>();
		// The current user is always looked up, so user and identity include them even without
		// likes or comments.
		people.add(currentUserId);
		// Comments come from a second request on the comments edge; commentRows gives fromid as a
		// string, which getLong parses.
		JSONArray comments = count(p.optJSONObject("comments")) > 0 ? commentArray(postId, "limit", String.valueOf(commentsLimit))
				: new JSONArray();
		for (int i = 0; i < comments.length(); i++) {
			people.add(comments.getJSONObject(i).getLong("fromid"));
		}
		// Drops the 0 that commentRows gives a comment without a from, before likers and the
		// author are added.
		people.removeAll(java.util.Collections.singleton(0L));
		JSONArray likes = p.optJSONObject("likes") != null ? data(p.getJSONObject("likes")) : new JSONArray();
		for (int i = 0; i < likes.length(); i++) {
			people.add(likes.getJSONObject(i).getLong("id"));
		}
		if (p.optJSONObject("from") != null) {
			people.add(p.getJSONObject("from").getLong("id"));
		}
		// The HashSet removes repeated ids for the user lookup; the likes data also goes out,
		// under likes.
		return new JSONObject().put("user", userRows(byIds(new ArrayList<Long>(new HashSet<Long>(people)), USER_FIELDS), null))
				.put("identity", getIdentities(people)).put("comment", comments).put("likes", likes);
	}

	public static JSONObject getPostCommentsAndLikesAndCurrentUser(String postId, long currentUserId, int likesLimit,
			int commentsLimit) throws IOException, JSONException, AuthenticationFailure {
		return getPostDeep(postId, currentUserId, likesLimit, commentsLimit);
	}

	// ---- comments and likes

	public static JSONCursor getComments(String postId) throws IOException, AuthenticationFailure {
		// A null limit is dropped by params, so the server's default page size applies.
		return comments(postId, "limit", null);
	}

	public static JSONCursor getComments(String postId, int limit, int offset) throws IOException, AuthenticationFailure {
		return comments(postId, "limit", String.valueOf(limit), "offset", String.valueOf(offset));
	}

	/** Comments between after and before (seconds; -1 = no bound). */
	public static JSONCursor getComments(String postId, long after, long before, int limit)
			throws IOException, AuthenticationFailure {
		// Bounds of -1 are left out; after and before go out as since and until.
		return comments(postId, "since", after > -1 ? String.valueOf(after) : null,
				"until", before > -1 ? String.valueOf(before) : null, "limit", limit > -1 ? String.valueOf(limit) : null);
	}

	/** [{comment_info:{comment_count}}] as FQL gave it. */
	public static JSONArray getCommentCount(String postId) throws IOException, AuthenticationFailure {
		// Asks for a summary with no comment data; with no summary in the answer the count falls
		// back to the length of the data array.
		JSONObject c = get(postId + "/comments", "summary", "true", "limit", "0");
		try {
			long count = c.optJSONObject("summary") != null ? c.getJSONObject("summary").optLong("total_count") : data(c).length();
			return new JSONArray().put(new JSONObject().put("comment_info", new JSONObject().put("comment_count", count)));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static JSONObject postComment(String objectId, String text) throws AuthenticationFailure {
		try {
			// An IOException, such as an HTTP error, is logged and gives null;
			// AuthenticationFailure still propagates.
			return post(objectId + "/comments", "message", text);
		} catch (IOException e) {
			Log.e(TAG, "comment failed", e);
			return null;
		}
	}

	public static String likeAnObject(String objectId) throws AuthenticationFailure {
		// Returns the answer's success text, the whole JSON as text, or null after an IOException.
		return like("POST", objectId);
	}

	public static String unlikeAnObject(String objectId) throws AuthenticationFailure {
		return like("DELETE", objectId);
	}

	/** [{id,name}] of the people who like the object. */
	public static JSONArray getLikes(String objectId, int limit) throws IOException, AuthenticationFailure {
		return data(get(objectId + "/likes", "fields", "id,name", "limit", String.valueOf(limit)));
	}

	// ---- publishing

	public static JSONObject postOnWall(long uid, String message) throws IOException, AuthenticationFailure {
		return post(uid + "/feed", "message", message);
	}

	public static JSONObject postToWall(long uid, String message) {
		try {
			// Every exception, AuthenticationFailure too, is logged and gives null.
			return postOnWall(uid, message);
		} catch (Exception e) {
			Log.e(TAG, "post failed", e);
			return null;
		}
	}

	/** A photo with its caption, an optional place (0 = none) and tagged friends. */
	public static JSONObject postImageToWall(long uid, byte[] jpeg, String message, long placeId, String[] tagIds)
			throws IOException, AuthenticationFailure {
		// placeId 0 or less and a null or empty tag array leave those fields out. Example: tagIds
		// {"1","2"} become tags=1,2.
		Map<String, String> fields = params("message", message, "place", placeId > 0 ? String.valueOf(placeId) : null,
				"tags", tagIds != null && tagIds.length > 0 ? TextUtils.join(",", tagIds) : null);
		// The jpeg bytes go up as the source part named photo.jpg.
		return multipart(uid + "/photos", fields, "photo.jpg", "image/jpeg", jpeg);
	}

	public static JSONObject postVideoToWall(long uid, byte[] data, String fileName, String description)
			throws IOException, AuthenticationFailure {
		// Sent as video/mp4 under the given file name, whatever the bytes hold.
		return multipart(uid + "/videos", params("description", description), fileName, "video/mp4", data);
	}

	/** A check-in: a post at a place, with tagged friends as "1,2,3". */
	public static JSONObject postLocation(String placeId, String message, String tagUids)
			throws IOException, AuthenticationFailure {
		// Null or empty tagUids leaves tags out; a null message is dropped by params.
		return post("me/feed", "place", placeId, "message", message, "tags", TextUtils.isEmpty(tagUids) ? null : tagUids);
	}

	public static void setUserStatus(String status) throws MalformedURLException, IOException, AuthenticationFailure {
		// The answer is discarded.
		post("me/feed", "message", status);
	}

	public static void setRsvpStatus(Long eventId, FBEventRSVPStatus status) throws MalformedURLException, IOException {
		try {
			// Graph answers an event on attending, maybe or declined; FQL's "unsure" is Graph's maybe.
			post(eventId + "/" + (status == FBEventRSVPStatus.UNSURE ? "maybe" : status.getValue()));
		} catch (AuthenticationFailure e) {
			// The method declares only IOException, so a refused token is wrapped with it as the
			// cause.
			throw new IOException(e);
		}
	}

	// ---- places and check-ins

	/** Places around the location, flat rows as FacebookPlace reads them. */
	public static JSONCursor getNearbyPlaces(String query, int radius, Location location) throws IOException {
		try {
			// radius goes as distance and the location's latitude and longitude joined by a comma
			// as center.
			JSONArray places = data(get("search", "type", "place", "q", query,
					"center", location.getLatitude() + "," + location.getLongitude(), "distance", String.valueOf(radius),
					"fields", "id,name,category,location"));
			JSONArray rows = new JSONArray();
			for (int i = 0; i < places.length(); i++) {
				JSONObject p = places.getJSONObject(i);
				// A place without a location object still gets a row, with empty address fields
				// and 0 coordinates.
				JSONObject l = p.optJSONObject("location") != null ? p.getJSONObject("location") : new JSONObject();
				rows.put(new JSONObject().put("id", p.getLong("id")).put("name", p.optString("name"))
						.put("category", p.optString("category")).put("street", l.optString("street"))
						.put("city", l.optString("city")).put("state", l.optString("state"))
						.put("country", l.optString("country")).put("zip", l.optString("zip"))
						.put("latitude", l.optDouble("latitude", 0)).put("longitude", l.optDouble("longitude", 0)));
			}
			return new JSONCursor(rows);
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (AuthenticationFailure e) {
			throw new IOException(e);
		}
	}

	public static int getCheckinCountSince(long since) throws IOException, AuthenticationFailure {
		// Counts the entries of one answer; since is sent as given.
		return data(get("me/checkins", "fields", "id", "since", String.valueOf(since))).length();
	}

	public static FacebookCheckin getLatestCheckin() throws IOException, AuthenticationFailure {
		JSONArray list = data(get("me/checkins", "fields", "id,from,created_time", "date_format", "U", "limit", "1"));
		// No check-in gives null rather than an empty object.
		if (list.length() == 0) {
			return null;
		}
		JSONObject c = list.optJSONObject(0);
		// id and from.id fall back to 0 when absent; created_time goes through seconds().
		return new FacebookCheckin(c.optLong("id"), c.optJSONObject("from") != null ? c.optJSONObject("from").optLong("id") : 0,
				seconds(c.opt("created_time")));
	}

	public static ArrayList<String> getCheckinTaggedUsers(String checkinId) throws IOException {
		try {
			JSONArray tags = data(get(checkinId + "/tags", "fields", "id"));
			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < tags.length(); i++) {
				// getString throws on a tag without an id, which surfaces as IOException.
				result.add(tags.getJSONObject(i).getString("id"));
			}
			return result;
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (AuthenticationFailure e) {
			throw new IOException(e);
		}
	}

	// ---- notifications, albums, events, pictures

	public static JSONCursor getLatestNotifications(long updatedTime, int limit) throws IOException, JSONException,
			AuthenticationFailure {
		// A limit of -1 is left out; include_read brings read notifications too, with unread
		// copied into is_unread.
		JSONArray list = data(get("me/notifications", "since", String.valueOf(updatedTime), "limit", limit > -1 ? String.valueOf(limit) : null,
				"date_format", "U", "include_read", "true"));
		JSONArray rows = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject n = list.getJSONObject(i);
			// Sender and recipient fall back to 0 without from or to; title and message fill
			// title_text and body_text.
			rows.put(new JSONObject().put("notification_id", n.optLong("id"))
					.put("sender_id", n.optJSONObject("from") != null ? n.getJSONObject("from").optLong("id") : 0)
					.put("recipient_id", n.optJSONObject("to") != null ? n.getJSONObject("to").optLong("id") : 0)
					.put("created_time", seconds(n.opt("created_time"))).put("updated_time", seconds(n.opt("updated_time")))
					.put("title_text", n.optString("title")).put("body_text", n.optString("message"))
					.put("href", n.optString("link")).put("is_unread", n.optInt("unread")));
		}
		return new JSONCursor(rows);
	}

	/** Notifications sent by the given people since their times. */
	public static JSONCursor getLatestNotifications(List<Long> senderIds, Map<Long, Long> sinceMap, int limit)
			throws IOException, AuthenticationFailure {
		try {
			// Fetches every notification since 0 without a limit, then filters here by sender,
			// per-sender time and count.
			JSONCursor all = getLatestNotifications(0, -1);
			JSONArray rows = new JSONArray();
			for (all.moveToPosition(-1); all.moveToNext();) {
				JSONObject n = all.getCurrentRow();
				Long since = sinceMap != null ? sinceMap.get(n.getLong("sender_id")) : null;
				// A sender missing from sinceMap has no time bound; limit counts kept rows, so
				// with limit 2 the first two matches in answer order are kept, and a negative
				// limit keeps all.
				if (senderIds.contains(n.getLong("sender_id")) && (since == null || n.getLong("created_time") > since)
						&& (limit < 0 || rows.length() < limit)) {
					rows.put(n);
				}
			}
			return new JSONCursor(rows);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static JSONCursor getAlbums(long uid) {
		try {
			// Any failure, authentication too, is logged and gives null, so callers must check for
			// null.
			return albumRows(data(get(uid + "/albums", "fields", "id,from,cover_photo,name,count,updated_time", "date_format", "U")));
		} catch (Exception e) {
			Log.e(TAG, "albums failed", e);
			return null;
		}
	}

	public static JSONCursor getAlbum(String albumId) {
		try {
			// The single album object is wrapped in an array so albumRows builds its one row.
			return albumRows(new JSONArray().put(get(albumId, "fields", "id,from,cover_photo,name,count,updated_time", "date_format", "U")));
		} catch (Exception e) {
			Log.e(TAG, "album failed", e);
			return null;
		}
	}

	/** Event rows between since and until (seconds). */
	public static JSONCursor getEvents(long since, long until) throws IOException, JSONException, AuthenticationFailure {
		// since and until are sent as given; one picture URL fills pic, pic_big and pic_small
		// alike.
		JSONArray list = data(get("me/events", "fields", "id,name,location,start_time,end_time,picture,owner,description,rsvp_status,updated_time,privacy",
				"since", String.valueOf(since), "until", String.valueOf(until), "date_format", "U"));
		JSONArray rows = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject e = list.getJSONObject(i);
			String pic = picture(e);
			rows.put(new JSONObject().put("eid", e.getLong("id")).put("name", e.optString("name"))
					.put("location", e.optString("location")).put("start_time", seconds(e.opt("start_time")))
					.put("end_time", seconds(e.opt("end_time"))).put("pic", pic).put("pic_big", pic).put("pic_small", pic)
					.put("host", e.optJSONObject("owner") != null ? e.getJSONObject("owner").optString("name") : "")
					.put("creator", e.optJSONObject("owner") != null ? e.getJSONObject("owner").optLong("id") : 0)
					.put("description", e.optString("description")).put("rsvp_status", e.optString("rsvp_status"))
					.put("update_time", seconds(e.opt("updated_time"))).put("privacy", e.optString("privacy")));
		}
		return new JSONCursor(rows);
	}

	public static Set<Long> getEventIds() throws IOException, JSONException, AuthenticationFailure {
		JSONArray list = data(get("me/events", "fields", "id"));
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	/** Queues an update of each stored event whose answer changed on the server. */
	public static void updateEventsStatus(Cursor events, ArrayList<ContentProviderOperation> ops) throws IOException {
		// A null cursor makes no request and queues nothing.
		if (events == null) {
			return;
		}
		try {
			// One request gives the current answer of every event, keyed by id below.
			JSONArray list = data(get("me/events", "fields", "id,rsvp_status"));
			Map<Long, String> status = new HashMap<Long, String>();
			for (int i = 0; i < list.length(); i++) {
				status.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i).optString("rsvp_status"));
			}
			// moveToPosition(-1) rewinds the cursor, so every row is seen even if the caller has
			// moved it.
			for (events.moveToPosition(-1); events.moveToNext();) {
				long eid = events.getLong(events.getColumnIndex("eid"));
				String now = status.get(eid);
				// Events the server did not list are left alone; only a differing status queues an
				// update, selected by eid.
				if (now != null && !now.equals(events.getString(events.getColumnIndex("rsvp_status")))) {
					ops.add(ContentProviderOperation.newUpdate(UriUtils.buildEventsUri())
							.withSelection("eid = ?", new String[] { String.valueOf(eid) })
							.withValue("rsvp_status", now).build());
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (AuthenticationFailure e) {
			throw new IOException(e);
		}
	}

	/** The picture at url, or null when it is larger than maxSize bytes or cannot be read. */
	public static Bitmap getBitmap(String url, long maxSize) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try {
				// getContentLength is -1 when the server sends no length, so such an answer is
				// decoded whatever its size; maxSize 0 or less disables the check.
				if (maxSize > 0 && c.getContentLength() > maxSize) {
					return null;
				}
				// Skips inside the decoder read on through slow streams; data that is no image
				// gives null from BitmapFactory.
				return BitmapFactory.decodeStream(new FlushedInputStream(c.getInputStream()));
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "bitmap failed " + url, e);
			return null;
		}
	}

	// ---- row builders

	private static JSONArray userRows(JSONArray users, String[] projection) throws IOException {
		JSONArray rows = new JSONArray();
		try {
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				String pic = picture(u);
				// Every picture column gets the same URL, since the Graph user carries one
				// picture.
				JSONObject row = new JSONObject().put("uid", u.getLong("id")).put("name", u.optString("name"))
						.put("first_name", u.optString("first_name")).put("middle_name", u.optString("middle_name"))
						.put("last_name", u.optString("last_name")).put("pic_square", pic).put("pic_small", pic)
						.put("pic_big", pic).put("pic", pic).put("profile_update_time", seconds(u.opt("updated_time")));
				// The copy keeps only the named keys; names missing from the row are left out.
				if (projection != null) {
					row = new JSONObject(row, projection);
				}
				rows.put(row);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return rows;
	}

	/** Rows of the news-feed table, each with its comments as a JSON string in "comment". */
	private static JSONArray postRows(JSONArray posts, long currentUserId) throws IOException, AuthenticationFailure {
		JSONArray rows = new JSONArray();
		try {
			for (int i = 0; i < posts.length(); i++) {
				JSONObject p = posts.getJSONObject(i);
				String id = p.getString("id");
				// Only the likers included in the answer form likers_list and user_likes.
				JSONArray likers = p.optJSONObject("likes") != null ? data(p.getJSONObject("likes")) : new JSONArray();
				List<String> likerIds = new ArrayList<String>();
				for (int j = 0; j < likers.length(); j++) {
					likerIds.add(likers.getJSONObject(j).getString("id"));
				}
				// A post with comments costs one more request here, so a page of n commented posts
				// makes n extra requests.
				JSONArray comments = postComments(p, id);
				// place becomes a JSON string with page_id, name and pic_large, or the empty
				// string when the post has none.
				JSONObject place = p.optJSONObject("place");
				// message falls back to story when the post has no message; attachment,
				// tagged_ids, likers_list and comment are stored as JSON strings, and user_likes
				// compares the current user's id as a string.
				rows.put(new JSONObject().put("post_id", id).put("type", type(p)).put("is_stream_post", 1)
						.put("source_id", target(p)).put("actor_id", from(p))
						.put("created_time", seconds(p.opt("created_time"))).put("updated_time", seconds(p.opt("updated_time")))
						.put("message", p.optString("message", p.optString("story"))).put("description", p.optString("description"))
						.put("comments_count", count(p.optJSONObject("comments"))).put("likes_count", count(p.optJSONObject("likes")))
						.put("link", p.optString("link"))
						.put("place", place == null ? "" : new JSONObject().put("page_id", place.optString("id"))
								.put("name", place.optString("name")).put("pic_large", picture(place)).toString())
						.put("attachment", attachment(p).toString()).put("tagged_ids", tags(p.optJSONObject("with_tags")))
						.put("likers_list", new JSONArray(likerIds).toString())
						.put("user_likes", likerIds.contains(String.valueOf(currentUserId)) ? 1 : 0)
						.put("comment", comments.toString()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return rows;
	}

	/** A row of the stream table (the older wall model). */
	private static JSONObject streamRow(JSONObject p) throws JSONException {
		// Built once and read both for its fields and for the media count.
		JSONObject a = attachment(p);
		// source_id and target_id both come from target(), which is the first recipient or else
		// the author.
		return new JSONObject().put("post_id", p.getString("id")).put("source_id", target(p)).put("actor_id", from(p))
				.put("target_id", target(p)).put("created_time", seconds(p.opt("created_time")))
				.put("updated_time", seconds(p.opt("updated_time"))).put("message", p.optString("message"))
				.put("comments_dot_count", count(p.optJSONObject("comments"))).put("likes_dot_count", count(p.optJSONObject("likes")))
				.put("permalink", p.optString("link")).put("attachment_dot_name", a.optString("name"))
				.put("attachment_dot_caption", a.optString("caption")).put("attachment_dot_description", a.optString("description"))
				.put("attachment_dot_fb_object_type", a.optString("fb_object_type")).put("attachment_dot_href", a.optString("href"))
				.put("attachment_media_count", a.getJSONArray("media").length()).put("tagged_ids", tags(p.optJSONObject("with_tags")))
				.put("actor_name", p.optJSONObject("from") != null ? p.getJSONObject("from").optString("name") : "")
				.put("ntype", "FB");
	}

	private static PostFollowingData following(JSONObject p, long currentUserId) throws JSONException {
		PostFollowingData d = new PostFollowingData();
		d.likesCount = count(p.optJSONObject("likes"));
		d.commentsCount = count(p.optJSONObject("comments"));
		// Reads only the likers included in the answer; a connection without data leaves userLikes
		// false.
		JSONArray likes = p.optJSONObject("likes") != null ? p.getJSONObject("likes").optJSONArray("data") : null;
		for (int i = 0; likes != null && i < likes.length(); i++) {
			// |= keeps it true once any liker matches.
			d.userLikes |= likes.getJSONObject(i).optLong("id") == currentUserId;
		}
		JSONArray comments = p.optJSONObject("comments") != null ? p.getJSONObject("comments").optJSONArray("data") : null;
		for (int i = 0; comments != null && i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			if (c.optJSONObject("from") != null && c.getJSONObject("from").optLong("id") == currentUserId) {
				PostFollowingData.Comment comment = new PostFollowingData.Comment();
				comment.id = c.getString("id");
				comment.text = c.optString("message");
				comment.time = seconds(c.opt("created_time"));
				d.userComments.add(comment);
			}
		}
		return d;
	}

	private static JSONArray commentRows(JSONObject comments, String postId, long currentUserId) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray list = comments != null ? comments.optJSONArray("data") : null;
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			// fromid is kept as a string, "0" without an author; user_likes is 1 or 0 from the
			// server's own flag.
			rows.put(new JSONObject().put("id", c.getString("id")).put("post_id", postId)
					.put("fromid", c.optJSONObject("from") != null ? c.getJSONObject("from").optString("id") : "0")
					.put("time", seconds(c.opt("created_time"))).put("text", c.optString("message"))
					.put("likes", c.optInt("like_count")).put("user_likes", c.optBoolean("user_likes") ? 1 : 0));
		}
		return rows;
	}

	private static JSONCursor comments(String postId, String... query) throws IOException, AuthenticationFailure {
		return new JSONCursor(commentArray(postId, query));
	}

	/** Comment rows of a post from its comments edge. */
	private static JSONArray commentArray(String postId, String... query) throws IOException, AuthenticationFailure {
		// Four extra slots hold the fields and date_format pairs after the caller's pairs, so with
		// query {limit, 5} the array is limit, 5, fields, the field list, date_format, U.
		String[] all = new String[query.length + 4];
		System.arraycopy(query, 0, all, 0, query.length);
		all[query.length] = "fields";
		all[query.length + 1] = "id,from,message,created_time,like_count,user_likes";
		all[query.length + 2] = "date_format";
		all[query.length + 3] = "U";
		JSONObject resp = get(postId + "/comments", all);
		try {
			return commentRows(resp, postId, 0);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A post's comments: the post names them by id only, so a post with any reads its comments edge. */
	private static JSONArray postComments(JSONObject p, String postId) throws IOException, AuthenticationFailure {
		// The post carries only a count; a count of 0 skips the request.
		return count(p.optJSONObject("comments")) > 0 ? commentArray(postId) : new JSONArray();
	}

	private static JSONCursor albumRows(JSONArray albums) throws JSONException {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < albums.length(); i++) {
			JSONObject a = albums.getJSONObject(i);
			// cover_photo is either an object with id and source or a bare id; cover_url stays
			// empty in the second case.
			JSONObject cover = a.optJSONObject("cover_photo");
			rows.put(new JSONObject().put("aid", a.getString("id")).put("name", a.optString("name"))
					.put("owner", a.optJSONObject("from") != null ? a.getJSONObject("from").optLong("id") : 0)
					.put("cover_pid", cover != null ? cover.optString("id") : a.optString("cover_photo"))
					.put("cover_url", cover != null ? cover.optString("source") : "").put("size", a.optInt("count"))
					.put("modified", seconds(a.opt("updated_time"))));
		}
		return new JSONCursor(rows);
	}

	private static JSONObject attachment(JSONObject p) throws JSONException {
		JSONObject a = new JSONObject().put("name", p.optString("name")).put("caption", p.optString("caption"))
				.put("description", p.optString("description")).put("href", p.optString("link"));
		JSONArray media = new JSONArray();
		// A post picture becomes one media entry, typed photo only for photo posts.
		if (p.has("picture")) {
			media.put(new JSONObject().put("type", "photo".equals(p.optString("type")) ? "photo" : "link")
					.put("src", p.getString("picture")).put("href", p.optString("link")));
		}
		// Set only for photo and video posts; streamRow reads it with optString, so other posts
		// give the empty string.
		if ("photo".equals(p.optString("type")) || "video".equals(p.optString("type"))) {
			a.put("fb_object_type", p.getString("type"));
		}
		return a.put("media", media);
	}

	private static int type(JSONObject p) {
		Integer code = STREAM_TYPES.get(p.optString("type"));
		// A status written on someone else's wall is a wall post.
		if ("status".equals(p.optString("type")) && from(p) != target(p)) {
			return 56;
		}
		// Unknown or missing types fall back to the status code.
		return code != null ? code : 46;
	}

	private static long from(JSONObject p) {
		return p.optJSONObject("from") != null ? p.optJSONObject("from").optLong("id") : 0;
	}

	private static long target(JSONObject p) {
		JSONObject to = p.optJSONObject("to");
		JSONArray list = to != null ? to.optJSONArray("data") : null;
		// With no recipients the author counts as target, so a status on the author's own wall
		// keeps the status type in type().
		return list != null && list.length() > 0 ? list.optJSONObject(0).optLong("id") : from(p);
	}

	/**
	 * Prefers summary.total_count, then count, then the number of data entries. Example:
	 * {data:[a,b]} gives 2; {count:7, data:[a]} gives 7.
	 */
	private static long count(JSONObject connection) {
		if (connection == null) {
			return 0;
		}
		JSONObject summary = connection.optJSONObject("summary");
		if (summary != null) {
			return summary.optLong("total_count");
		}
		return connection.has("count") ? connection.optLong("count") : (connection.optJSONArray("data") != null ? connection.optJSONArray("data").length() : 0);
	}

	/** Photo tags as the feed pages read them: [{subject: uid, text: name}]. */
	private static String tags(JSONObject connection) throws JSONException {
		// getLong throws JSONException on an entry without a numeric id.
		JSONArray list = connection != null ? connection.optJSONArray("data") : null;
		JSONArray tags = new JSONArray();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject person = list.getJSONObject(i);
			tags.put(new JSONObject().put("subject", person.getLong("id")).put("text", person.optString("name")));
		}
		return tags.toString();
	}

	/** The picture url of a Graph object: "picture" is a url or {data:{url}}. */
	private static String picture(JSONObject o) {
		// A missing picture gives the empty string; a plain string is returned as is.
		Object pic = o.opt("picture");
		if (pic instanceof JSONObject) {
			JSONObject data = ((JSONObject) pic).optJSONObject("data");
			return data != null ? data.optString("url") : "";
		}
		return pic != null ? pic.toString() : "";
	}

	/** Graph times come as seconds (date_format=U) or as ISO-8601. */
	private static long seconds(Object time) {
		// Numbers and numeric strings are taken as seconds; other text is parsed in the ISO form
		// and its milliseconds divided by 1000; null, empty or unparseable text gives 0.
		if (time instanceof Number) {
			return ((Number) time).longValue();
		}
		if (time == null || time.toString().length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(time.toString());
		} catch (NumberFormatException e) {
			try {
				// Z expects a numeric offset such as +0000; a formatter is made per call, so
				// concurrent calls never share one.
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(time.toString()).getTime() / 1000;
			} catch (ParseException pe) {
				return 0;
			}
		}
	}

	// ---- HTTP

	private static String like(String method, String objectId) throws AuthenticationFailure {
		try {
			// params() gives an empty map and request adds the token; POST likes, DELETE unlikes,
			// and for DELETE the query goes in the URL.
			JSONObject resp = request(method, objectId + "/likes", sToken, params());
			// read() stores a non-object answer such as true under success, so that text is
			// returned; otherwise the whole JSON as text.
			return resp.optString("success", resp.toString());
		} catch (IOException e) {
			Log.e(TAG, "like failed", e);
			return null;
		}
	}

	/** Objects by id (GET /?ids=), in the order asked; unknown ids are left out. */
	private static JSONArray byIds(Collection<?> ids, String fields) throws IOException, AuthenticationFailure {
		JSONArray result = new JSONArray();
		// No request for null or empty ids.
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		// The empty path hits the server root with ids joined by commas; the answer is an object
		// keyed by id.
		JSONObject resp = get("", "ids", TextUtils.join(",", ids), "fields", fields, "date_format", "U");
		// Walks the requested ids, not the answer, so the result follows the caller's order.
		for (Object id : ids) {
			if (resp.optJSONObject(String.valueOf(id)) != null) {
				result.put(resp.optJSONObject(String.valueOf(id)));
			}
		}
		return result;
	}

	/** The rows of one FQL query. */
	public static JSONArray performFQLRequest(String fql) throws IOException, AuthenticationFailure {
		// An answer without a data array gives an empty array.
		return data(get("fql", "q", fql));
	}

	/** Runs the named queries as one FQL multiquery; each name maps to its rows. */
	public static Map<String, JSONArray> performFQLMultiRequest(Map<String, String> queries)
			throws IOException, JSONException, AuthenticationFailure {
		// The map is written as a JSON object of name to query text and sent as q; each result set
		// in data carries its name and rows.
		JSONArray sets = data(get("fql", "q", new JSONObject(queries).toString()));
		Map<String, JSONArray> result = new HashMap<String, JSONArray>();
		for (int i = 0; i < sets.length(); i++) {
			JSONObject set = sets.getJSONObject(i);
			result.put(set.getString("name"), set.getJSONArray("fql_result_set"));
		}
		return result;
	}

	/**
	 * POSTs the parameters and the token to the URL and answers the body as it comes, as Graph's
	 * batch answers an array; a failed connection answers a Graph-shaped error object instead.
	 */
	public static String postHttpRequest(String url, android.os.Bundle parameters) {
		// Bundle values are read with getString, so values that are not strings come through as
		// null and encode drops them.
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String key : parameters.keySet()) {
			params.put(key, parameters.getString(key));
		}
		// Added last, so it replaces an access_token key from the bundle.
		params.put("access_token", sToken);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(encode(params).getBytes("UTF-8"));
				out.close();
				// Returns the body whatever the status: the error stream's text for 400 and above.
				return body(c, c.getResponseCode());
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			// JSONObject.quote escapes the message into a JSON string; a null message becomes the
			// text null.
			return "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
		}
	}

	/** A stream row has enough media when its attachment already carries a picture. */
	public static boolean hasEnoughMediaData(JSONObject post) {
		// Only the first media entry counts; a missing attachment object, media array or src gives
		// false.
		JSONObject attachment = post.optJSONObject("attachment");
		JSONArray media = attachment != null ? attachment.optJSONArray("media") : null;
		JSONObject first = media != null ? media.optJSONObject(0) : null;
		return first != null && !TextUtils.isEmpty(first.optString("src"));
	}

	private static JSONArray data(JSONObject resp) {
		// A missing data array becomes an empty one, so callers loop zero times instead of
		// checking for null.
		JSONArray data = resp.optJSONArray("data");
		return data != null ? data : new JSONArray();
	}

	private static Map<String, String> params(String... pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Reads key, value pairs; a null value drops its pair and a last key without a value is
		// ignored. Example: (a, 1, b, null, c) gives {a=1}.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				map.put(pairs[i], pairs[i + 1]);
			}
		}
		return map;
	}

	private static JSONObject get(String path, String... query) throws IOException, AuthenticationFailure {
		return request("GET", path, sToken, params(query));
	}

	/**
	 * request sends POST fields in the form body, not the URL.
	 */
	private static JSONObject post(String path, String... fields) throws IOException, AuthenticationFailure {
		return request("POST", path, sToken, params(fields));
	}

	private static JSONObject request(String method, String path, String token, Map<String, String> params)
			throws IOException, AuthenticationFailure {
		// Writes into the caller's map; the token and locale go after the caller's pairs.
		params.put("access_token", token);
		if (sLocale != null) {
			params.put("locale", sLocale);
		}
		String query = encode(params);
		// Every method but POST carries the query in the URL, GET and DELETE alike; POST sends it
		// as a form body.
		boolean inUrl = !"POST".equals(method);
		// path is appended unencoded, so it must already be a valid URL path.
		HttpURLConnection c = (HttpURLConnection) new URL(GRAPH_BASE_URL + path + (inUrl ? "?" + query : "")).openConnection();
		c.setRequestMethod(method);
		try {
			if (!inUrl) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				try {
					out.write(query.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			// read() also disconnects; the finally here runs after it.
			return read(c);
		} finally {
			c.disconnect();
		}
	}

	private static JSONObject multipart(String path, Map<String, String> fields, String fileName, String mime, byte[] data)
			throws IOException, AuthenticationFailure {
		// The token is one more form field; the locale is not sent on this path.
		fields.put("access_token", sToken);
		// Boundary from the current time; each field becomes a part, then the file as the source
		// part, then the closing boundary, all built in memory first.
		String boundary = "----inq" + System.currentTimeMillis();
		HttpURLConnection c = (HttpURLConnection) new URL(GRAPH_BASE_URL + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> f : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n"
					+ f.getValue() + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
		// The raw bytes go between the file part's header and the closing boundary.
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		try {
			OutputStream out = c.getOutputStream();
			try {
				body.writeTo(out);
			} finally {
				out.close();
			}
			return read(c);
		} finally {
			c.disconnect();
		}
	}

	/** The JSON answer; a refused token (401/403, Graph code 190 or 102) is an AuthenticationFailure. */
	private static JSONObject read(HttpURLConnection c) throws IOException, AuthenticationFailure {
		try {
			int code = c.getResponseCode();
			String text = body(c, code);
			// Only text starting with { is parsed; an empty, array or bare-value answer gives an
			// empty object.
			JSONObject json = text.length() > 0 && text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
			JSONObject error = json.optJSONObject("error");
			// Graph reports an invalid or expired token as code 190 (102 for an old session).
			int errorCode = error != null ? error.optInt("code") : 0;
			// Checked before the generic status check, so 401 and 403 always raise
			// AuthenticationFailure; its message is the Graph error message, or HTTP and the code.
			if (code == 401 || code == 403 || errorCode == 190 || errorCode == 102) {
				throw new AuthenticationFailure(error != null ? error.optString("message") : "HTTP " + code);
			}
			// Any other status of 400 or more throws with the body text attached.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + text);
			}
			// A successful answer that is no object is kept as text under success, which like()
			// returns.
			if (!text.trim().startsWith("{")) {
				// likes answer a bare true
				json.put("success", text.trim());
			}
			return json;
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			c.disconnect();
		}
	}

	/** The answer's body as text: the error stream's when the status is an error. */
	private static String body(HttpURLConnection c, int code) throws IOException {
		// getErrorStream may give null; the loop then ends at once and the body is empty.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Stops at the first read that returns 0 or -1.
		for (int n; in != null && (n = in.read(chunk)) > 0;) {
			buf.write(chunk, 0, n);
		}
		return buf.toString("UTF-8");
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			// Null values are skipped here too, covering a null token.
			if (p.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are form-encoded in UTF-8 with spaces as +, in the map's order.
			// Example: {q: a b, limit: 5} gives q=a+b&limit=5.
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
