/*
 * Builds one FQL multiquery for a list of post ids and reads the combined response back.
 * buildQuery emits five named statements; the photo, album, event and user statements select from
 * #stream_query, so they depend on the stream rows by name. parseResponse must be called next. It
 * stores each named result set, and iterating then yields one FacebookFQLPostData per stream row.
 * Those posts call back into getBigPhoto, getAlbumInfo, getEvenInfo and getUserInfo, each of which
 * builds a map from its result set on first use and reuses it afterwards.
 */
package com.tellerix.facebook.model.fql;

import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.model.Photo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for FQL request processing.
 * 
 */
public class FacebookFQLQuery implements Iterable<FacebookFQLPostData> {

    private static final String STREAM_QUERY =
            "SELECT post_id, likes.user_likes, likes.count, likes.can_like, tagged_ids, attachment, description_tags, target_id FROM stream WHERE post_id IN %s";

    private static final String PHOTO_QUERY =
            "SELECT pid, src_big, src_big_width, src_big_height FROM photo WHERE pid IN (SELECT attachment.media.photo.pid FROM #stream_query WHERE attachment.fb_object_type IN ('photo', 'album'))";

    private static final String ALBUM_QUERY =
            "SELECT aid, name, photo_count, description, type FROM album WHERE aid IN (SELECT attachment.media.photo.aid FROM #stream_query WHERE attachment.fb_object_type IN ('photo', 'album'))";

    /**
     * Event ids are the part of post_id after the underscore, the same split that
     * FacebookFQLPostData.getEventInfo performs, so lookups by that id line up.
     */
    private static final String EVENT_QUERY =
            "SELECT eid, name, description, start_time, location, pic_cover, is_date_only FROM event WHERE eid IN (SELECT substr(post_id, strpos(post_id, '_') + 1, strlen(post_id) - strpos(post_id,'_')) FROM #stream_query WHERE attachment.fb_object_type IN ('event'))";

    private static final String USER_QUERY =
            "SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT target_id FROM #stream_query)";

    /**
     * This must equal the name referenced as #stream_query inside the other statements, because
     * those references resolve by name.
     */
    private static final String STREAM_QUERY_NAME = "stream_query";

    private static final String PHOTO_QUERY_NAME = "photo_query";

    private static final String ALBUM_QUERY_NAME = "album_query";

    private static final String EVENT_QUERY_NAME = "event_query";

    private static final String USER_QUERY_NAME = "user_query";

    /**
     * Holds the result sets keyed by query name. It is null until parseResponse runs, which
     * checkResponse uses to detect reading too early.
     */
    private Map<String, JSONArray> mParsedResponses;

    /**
     * These lookup caches are built from the parsed result sets on first request and then reused.
     */
    private Map<String, Photo> mBigPhotos;

    private Map<String, FacebookFQLAlbumInfo> mAlbumInfos;

    private Map<Long, FacebookFQLEventInfo> mEventInfos;

    private Map<Long, FacebookUser> mUserInfos;

    /**
     * Append query in StringBuilder.
     * 
     * @param sb StringBuilder instance.
     * @param queryName Query name.
     * @param query Query.
     * @param params Query parameters.
     */
    private void appendQuery(StringBuilder sb, String queryName, String query, Object... params) {
        // Writes one entry of the form "name": "statement", with a comma after each entry.
        sb.append('"');
        sb.append(queryName);
        sb.append("\": ");

        sb.append('"');
        // Formatting happens only when parameters are given, so statements without parameters are
        // copied verbatim and never read as format patterns.
        if (params.length > 0) {
            sb.append(String.format(query, params));
        } else {
            sb.append(query);
        }
        sb.append("\",");
    }

    /**
     * Builds posts filter part of request.
     * 
     * @param posts List of post IDs.
     * @return Posts filter string.
     */
    private String buildPostsFilter(List<String> posts) {
        // For ["1_2", "3_4"] the result is ('1_2','3_4'); an empty list gives ().
        StringBuilder result = new StringBuilder();
        result.append('(');
        for (int i = 0; i < posts.size(); i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append('\'');
            result.append(posts.get(i));
            result.append('\'');
        }
        result.append(')');
        return result.toString();
    }

    /**
     * Builds the request.
     * <p>
     * The request is a JSON object mapping the query names (stream, photo,
     * album, event and user queries) to their FQL statements.
     * </p>
     * 
     * @param posts List of post IDs.
     * @return String with the formatted request.
     */
    public String buildQuery(List<String> posts) {
        StringBuilder result = new StringBuilder();
        result.append('{');
        // Only the stream statement takes the post filter; the other statements narrow themselves
        // through #stream_query.
        appendQuery(result, STREAM_QUERY_NAME, STREAM_QUERY, buildPostsFilter(posts));
        appendQuery(result, PHOTO_QUERY_NAME, PHOTO_QUERY);
        appendQuery(result, ALBUM_QUERY_NAME, ALBUM_QUERY);
        appendQuery(result, EVENT_QUERY_NAME, EVENT_QUERY);
        appendQuery(result, USER_QUERY_NAME, USER_QUERY);
        result.append('}');

        return result.toString();
    }

    /**
     * Parsing server response.
     * 
     * @param response Response as JSON String.
     * 
     * @throws JSONException Is thrown when parsing server response JSON.
     */
    public void parseResponse(final String response) throws JSONException {
        // Expects a top-level "data" array whose items each hold a "name" and an "fql_result_set"
        // array; any missing key makes org.json throw JSONException. Each call replaces the whole
        // map.
        mParsedResponses = new HashMap<String, JSONArray>();
        JSONArray array = new JSONObject(response).getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.getJSONObject(i);
            mParsedResponses.put(value.getString("name"), value.getJSONArray("fql_result_set"));
        }
    }

    /**
     * Checks response.
     * 
     * @throws IllegalStateException Is thrown when response wasn't parsed.
     */
    private void checkResponse() {
        if (mParsedResponses == null) {
            throw new IllegalStateException("Parse server response befor reading data");
        }
    }

    @Override
    public Iterator<FacebookFQLPostData> iterator() {
        // Fails fast with IllegalStateException if parseResponse has not run.
        checkResponse();
        return new Iterator<FacebookFQLPostData>() {

            private int mCurrent = 0;
            
            // The stream result set and its length are captured when the iterator is created.
            private final JSONArray mStreamResponse = mParsedResponses.get(STREAM_QUERY_NAME);

            private final int mCount = mStreamResponse.length();

            @Override
            public boolean hasNext() {
                return mCurrent < mCount;
            }

            @Override
            public FacebookFQLPostData next() {
                // Each item gets this query as a back-reference, so its getters can reach the
                // photo, album, event and user maps.
                return new FacebookFQLPostData(FacebookFQLQuery.this, mStreamResponse.optJSONObject(mCurrent++));
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Builds map for photo links.
     * 
     * @return Built photo links map.
     */
    private Map<String, Photo> buildBigPhotoMap() {
        checkResponse();
        Map<String, Photo> result = new HashMap<String, Photo>();
        JSONArray photoResponse = mParsedResponses.get(PHOTO_QUERY_NAME);
        // Each photo row becomes a Photo keyed by pid, using the big source URL and its size;
        // absent sizes read as 0.
        for (int i = 0; i < photoResponse.length(); i++) {
            JSONObject current = photoResponse.optJSONObject(i);
            String pid = current.optString("pid");
            String link = current.optString("src_big");
            if (pid != null && link != null) {
                result.put(pid, new Photo(pid, link, current.optInt("src_big_width"), current.optInt("src_big_height")));
            }
        }
        return result;
    }

    /**
     * @param pid Photo ID.
     * @return Photo object.
     */
    public Photo getBigPhoto(final String pid) {
        // The map is built on the first call; later calls only read it.
        if (mBigPhotos == null) {
            mBigPhotos = buildBigPhotoMap();
        }
        return mBigPhotos.get(pid);
    }

    /**
     * Builds album info map.
     * 
     * @return Map of album info.
     */
    private Map<String, FacebookFQLAlbumInfo> buildAlbumInfoMap() {
        checkResponse();
        Map<String, FacebookFQLAlbumInfo> result = new HashMap<String, FacebookFQLAlbumInfo>();
        JSONArray albumResponse = mParsedResponses.get(ALBUM_QUERY_NAME);
        for (int i = 0; i < albumResponse.length(); i++) {
            JSONObject current = albumResponse.optJSONObject(i);
            String aid = current.optString("aid");
            // The raw type string goes through FacebookFQLAlbumInfo, which maps it to an
            // AlbumType.
            FacebookFQLAlbumInfo albumInfo = new FacebookFQLAlbumInfo(aid, current.optString("name"),
                    current.optString("description"), current.optString("type"), current.optInt("photo_count"));
            // A repeated aid overwrites the earlier entry, so the last row wins.
            result.put(aid, albumInfo);
        }
        return result;
    }

    /**
     * @param aid Album ID.
     * @return album info.
     */
    public FacebookFQLAlbumInfo getAlbumInfo(final String aid) {
        if (mAlbumInfos == null) {
            mAlbumInfos = buildAlbumInfoMap();
        }
        return mAlbumInfos.get(aid);
    }

    /**
     * Builds events info map.
     * 
     * @return Map of event info.
     */
    private Map<Long, FacebookFQLEventInfo> buildEventInfoMap() {
        checkResponse();
        Map<Long, FacebookFQLEventInfo> result = new HashMap<Long, FacebookFQLEventInfo>();
        JSONArray eventResponse = mParsedResponses.get(EVENT_QUERY_NAME);
        for (int i = 0; i < eventResponse.length(); i++) {
            JSONObject current = eventResponse.optJSONObject(i);
            // Ids are boxed to Long, so getEvenInfo, which takes a primitive long, boxes to the
            // same key type when it looks them up.
            Long eid = current.optLong("eid");
            JSONObject cover = current.optJSONObject("pic_cover");
            String location = current.optString("location");
            // A JSON null location is read back as the text "null".
            if ("null".equals(location)) {
                location = null;
            }
            // The image URL is the source field of pic_cover, or null when that object is absent.
            // start_time is stored exactly as read.
            FacebookFQLEventInfo eventInfo = new FacebookFQLEventInfo(eid, current.optString("name"),
                    current.optString("description"), location,
                    cover != null ? cover.optString("source") : null, current.optLong("start_time"),
                    current.optBoolean("is_date_only"));
            result.put(eid, eventInfo);
        }
        return result;
    }

    /**
     * @param eid Event ID.
     * @return Event info object.
     */
    public FacebookFQLEventInfo getEvenInfo(final long eid) {
        if (mEventInfos == null) {
            mEventInfos = buildEventInfoMap();
        }
        return mEventInfos.get(eid);
    }

    /**
     * Builds user info map.
     * 
     * @return Map of user info.
     */
    private Map<Long, FacebookUser> buildUserInfoMap() {
        checkResponse();
        Map<Long, FacebookUser> result = new HashMap<Long, FacebookUser>();
        JSONArray userResponse = mParsedResponses.get(USER_QUERY_NAME);
        for (int i = 0; i < userResponse.length(); i++) {
            JSONObject current = userResponse.optJSONObject(i);
            // As with events, ids are Long keys, so lookups with a primitive long from getUserInfo
            // match.
            Long uid = current.optLong("uid");
            FacebookUser user = new FacebookUser(uid, current.optString("name"), current.optString("pic_square"));
            result.put(uid, user);
        }
        return result;
    }

    /**
     * @param uid User ID.
     * @return User info.
     */
    public FacebookUser getUserInfo(final long uid) {
        // Target ids from the stream rows find their user here; an id not in the user result set
        // gives null.
        if (mUserInfos == null) {
            mUserInfos = buildUserInfoMap();
        }
        return mUserInfos.get(uid);
    }

}
