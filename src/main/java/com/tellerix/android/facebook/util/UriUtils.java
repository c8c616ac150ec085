/*
 * Builds content URIs for the app's own provider authority, with one factory per resource path.
 * The private build appends an optional id as a separate path segment. The public build returns an
 * unfinished builder so callers can add query parameters or more segments before building.
 */
package com.tellerix.android.facebook.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.net.URLEncoder;

public class UriUtils {

	/**
	 * A null id leaves the path as given; a non-null id such as 42 is added as one more segment
	 * after the path, so buildEventsUri(42L) names events/42.
	 */
	private static Uri build(String path, Long id) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path(path);

		if (id != null) {
			builder.appendPath(String.valueOf(id));
		}
		return builder.build();
	}

	/**
	 * Returned unbuilt so query parameters can be appended; callers must call build themselves.
	 */
	public static Uri.Builder build(String path) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path(path);
		return builder;
	}

	public static Uri buildFriendUri() {
		return build("friend/", null);
	}

	/**
	 * Unlike buildQueryUserUri, the uid is concatenated into the path string rather than appended
	 * as a separate segment.
	 */
	public static Uri buildFriendUri(long uid) {
		return build("friend/" + uid, null);
	}

	public static Uri buildEventsUri() {
		return build("events/", null);
	}

	public static Uri buildEventsUri(Long id) {
		return build("events/", id);
	}

	public static Uri buildEventsByListUri() {
		return build("events/ids", null);
	}

	public static Uri buildEventPicUri(Long id) {
		return build("event/pic/medium/", id);
	}

	public static Uri buildEventPicBigUri(Long id) {
		return build("event/pic/big/", id);
	}

	public static Uri buildFavoriteFriendsUri() {
		return build("friends/favorite/", null);
	}

	public static Uri buildOldFavoriteFriendsUri() {
		return build("friends/favorite/old", null);
	}

	public static Uri buildQueryUserUri(long uid) {
		return build("users/", uid);
	}

	public static Uri buildUsersUri() {
		return build("users/", null);
	}

	public static Uri buildUsersExistingUri() {
		return build("users/existing", null);
	}

	public static Uri buildNotExistingPostsUri() {
		return build("posts/not_existing/", null);
	}

	public static Uri buildUpdatePostUri() {
		return build("post/update/", null);
	}

	public static Uri buildPostUri() {

		return build("post/latest", null);
	}

	/**
	 * -1 is the sentinel for no limit.
	 */
	public static Uri buildCommentsUri() {
		return buildCommentsUri(-1);
	}

	public static Uri buildCommentsUri(int limit) {
		Uri.Builder commentUriBuilder = build("comment/");

		// Only a limit other than -1 adds the limit query parameter; for example, 20 gives
		// comment/?limit=20.
		if (limit != -1) {
			commentUriBuilder.appendQueryParameter("limit", String.valueOf(limit));
		}
		return commentUriBuilder.build();
	}

	public static Uri buildLatestPostUri(long sourceId) {
		Uri.Builder builder = build("post/latest");
		builder.appendQueryParameter("source_id", String.valueOf(sourceId));
		return builder.build();
	}

	public static Uri buildMediaUri() {
		return build("media/", null);
	}

	public static Uri buildAlbumUri(long uid) {
		Uri.Builder albumUriBuilder = build("albums/");
		albumUriBuilder.appendQueryParameter("owner", String.valueOf(uid));
		return albumUriBuilder.build();
	}

	public static Uri buildCurrentUser() {
		return build("currentuser/", null);
	}

	public static Uri buildBirthdays() {
		return build("birthdays/", null);
	}

	public static Uri buildLatestUpdatedFriends() {
		return build("friends/latest_updated", null);
	}

	public static Uri buildFriendsUri() {
		return build("users/friends", null);
	}

	/**
	 * The path is concatenated after files/, and Uri.Builder keeps its slashes, so a nested path
	 * becomes further segments.
	 */
	public static Uri buildFileQuery(String path) {
		return build("files/" + path, null);
	}

	public static Uri buildUnusedMediaUri() {
		return build("media/unused/", null);
	}

	public static Uri buildUnusedUserUri() {
		return build("users/unused", null);
	}

	public static Uri buildUnusedNewsFeedUri() {
		return build("newsfeed/unused", null);
	}

	public static Uri buildNewsFeedUri() {
		return build("newsfeed/", null);
	}

	public static Uri buildNewsFeedPageUri(String postId) {
		return build("newsfeed/post/" + postId, null);
	}

	public static Uri buildDeleteOldPosts() {
		return build("post/latest/old/", null);
	}

	public static Uri buildEventUpdateUri() {
		return build("event/rsvp", null);
	}

	public static Uri buildDownloadUri(String url, String uuid) {
		// The url is encoded with URLEncoder before being set as the url query parameter, and the
		// uuid is appended as a path segment. Uri.Builder keeps query parameters after the path
		// regardless of call order.
		return build("downloader/").appendQueryParameter("url", URLEncoder.encode(url)).appendPath(uuid).build();
	}

	public static Uri buildQueryIdentityUri(long uid) {
		return build("identity/", uid);
	}

	public static Uri buildIdentitiesUri() {
		return build("identity/", null);
	}

	public static Uri buildIgnoreListUri() {
		return build("ignore_list/").build();
	}

	public static Uri buildRunPlainQuerySQL(String sql) {
		// The SQL text is passed unchanged as the q query parameter.
		return build("plain_query").appendQueryParameter("q", sql).build();
	}

	/**
	 * Uses the same scheme and authority as build, but always appends the result as the last path
	 * segment; for example, path post and result 7 give post/7.
	 */
	public static Uri buildResultUri(String path, long result) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority("com.tellerix.android.facebook.provider");
		builder.path(path);
		builder.appendPath(String.valueOf(result));
		return builder.build();
	}
}
