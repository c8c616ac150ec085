/*
 * Builds content URIs for the download provider authority and the people/places authority. All of
 * them come from one helper that sets the content scheme, authority and base path and can append
 * one path segment.
 */
package com.tellerix.android.social.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;

public class UriUtils {

    private static Uri.Builder build(String path, String authority) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(authority);
        builder.path(path);
        return builder;
    }

    /**
     * An empty or null segment is skipped, so the "" passed by buildMediaProcessUri yields just
     * the base path.
     */
    private static Uri build(String path, String authority, String append) {
        Uri.Builder builder = build(path, authority);
        if (!TextUtils.isEmpty(append)) {
            builder.appendPath(append);
        }
        return builder.build();
    }

    /**
     * Converts the id with String.valueOf. buildResultUri passes a primitive long, which is boxed
     * and resolves to this overload rather than the String one.
     */
    private static Uri build(String path, String authority, Long id) {
        return build(path, authority, String.valueOf(id));
    }

    public static Uri buildMediaProcessUri(String dldProcess) {
        return build(
                dldProcess,
                "com.tellerix.social.provider.dld", "");
    }

    /**
     * appendPath encodes the url, so its slashes and colons stay inside one segment after
     * downloader/.
     */
    public static Uri buildMediaDldUri(String url) {
        return build(
                "downloader/",
                "com.tellerix.social.provider.dld",
                url);
    }

    /**
     * The url goes in the query, encoded with URLEncoder first, while the uuid becomes a path
     * segment. Uri.Builder keeps path and query apart, so appending the path after the query still
     * gives .../downloader/<uuid>?url=<value>.
     */
    public static Uri buildDownloadUri(String url, String uuid) {
        return build(
                        "downloader/",
                        "com.tellerix.social.provider.dld")
                        .appendQueryParameter(
                                "url",
                                URLEncoder.encode(url)).appendPath(uuid).build();
    }

    public static Uri buildResultUri(String path, String authority, long result) {
        return build(path, authority, result);
    }

    public static Uri buildNearbyFriendsUri() {
        return build(
                "nearby/friends/",
                "com.tellerix.social.provider.ppl")
                .build();
    }

    public static Uri buildPlacesUri() {
        return build(
                "places/",
                "com.tellerix.social.provider.ppl").build();
    }

    public static Uri buildSocialContentsUri() {
        return build(
                "social_contents/",
                "com.tellerix.social.provider.ppl").build();
    }

    public static Uri buildSocialContentUri(Long id) {
        return build(
                "social_contents/",
                "com.tellerix.social.provider.ppl", id);
    }

    public static Uri buildSocialPostsUri() {
        return build(
                "social_posts/",
                "com.tellerix.social.provider.ppl").build();
    }

    public static Uri buildSocialPostsUri(Long id) {
        return build(
                "social_posts/",
                "com.tellerix.social.provider.ppl", id);
    }
}
