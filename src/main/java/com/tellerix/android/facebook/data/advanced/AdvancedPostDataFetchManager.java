package com.tellerix.android.facebook.data.advanced;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.lib.AuthenticationFailure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facility class to fetch advanced data about news feed posts and populate
 * each individual post with additional data.
 */
public class AdvancedPostDataFetchManager {

    /**
     * Temporary marker attached to a post under ADVANCED_DATA_KEY between preparing and
     * populating. It is a plain Java object, not a JSON type, and populatePostsWithFetchedData
     * removes it from every post that has it.
     */
    private static final class AdvancedDataInfo {

        /**
         * Identifier of the Facebook ID being fetched.
         */
        final String mItemId;

        /**
         * Identifier of the fetcher to be used to parse fetched data.
         */
        final String mFetcherId;

        /**
         * Defines if the fetcher is a Graph API fetcher or a FQL fetcher.
         */
        final boolean mIsGraphFetcher;

        public AdvancedDataInfo(final String fetcherId, final String itemId, final boolean isGraphFetcher) {
            mItemId = itemId;
            mFetcherId = fetcherId;
            mIsGraphFetcher = isGraphFetcher;
        }
    }

    /**
     * Group of FQL and Graph queries to be performed in a batch.
     */
    private static final class QueriesBatch {
        /**
         * Map of FQL queries to be performed. The key is the identifier of the
         * fetcher and the value is the FQL query itself.
         */
        final Map<String, String> mFqlQueries;

        /**
         * List of Graph queries to be performed encoded as a JSON array.
         */
        final JSONArray mGraphQueries;

        /**
         * Map from fetched object identifier to the identifier of the fetcher
         * which fetched it.
         */
        final Map<String, String> mObjectToFetcherMap;

        public QueriesBatch(final Map<String, String> queries, final JSONArray batchArray,
                final Map<String, String> itemToGraphFetcherMap) {
            mFqlQueries = queries;
            mGraphQueries = batchArray;
            mObjectToFetcherMap = itemToGraphFetcherMap;
        }
    }

    /**
     * The key is added to and later removed from the caller's own post objects, so it must not
     * match any field the posts already carry.
     */
    private static final String ADVANCED_DATA_KEY = "advanced_data";

    /**
     * Map of FQL fetcher to their identifiers. FQL fetchers perform a batch
     * query of items to be fetched in a batch FQL query.
     */
    private Map<String, AdvancedPostDataFQLFetcher> fqlFetchers;

    /**
     * Map of Graph fetcher to their identifiers. Graph fetchers perform a batch
     * query of items to be fetched in a batch Graph query.
     */
    private Map<String, AdvancedPostDataGraphFetcher> graphFetchers;

    /**
     * Only FQL fetchers are registered and graphFetchers stays empty, so the Graph path finds no
     * fetcher. Iteration order is HashMap order: when both fetchers accept a post, which one is
     * tried first is unspecified.
     */
    public AdvancedPostDataFetchManager() {
        fqlFetchers = new HashMap<String, AdvancedPostDataFQLFetcher>();
        graphFetchers = new HashMap<String, AdvancedPostDataGraphFetcher>();

        // register fetchers

        // FQL fetchers
        fqlFetchers.put(PagesFQLFetcher.class.getName(), new PagesFQLFetcher());
        fqlFetchers.put(EventsFQLFetcher.class.getName(), new EventsFQLFetcher());
    }

    /**
     * Method to fetch additional data about posts. This method is performing
     * batch requests to Facebook to reduce the number of necessary requests for
     * additional information.
     * 
     * @param posts
     *        Array containing the newsfeed posts that need to be populated with
     *        more information.
     */
    public void fetchAdvancedDataForPosts(final JSONArray posts) {
        // The order is required. prepareForFetch attaches markers and builds the queries, fetch
        // runs those queries, and populate reads the markers and removes them. The posts array is
        // modified in place.
        QueriesBatch batch = prepareForFetch(posts);
        Map<String, JSONObject> fetchedData = fetch(batch);
        populatePostsWithFetchedData(posts, fetchedData);
    }

    /**
     * Determines which objects need to be fetched based on the input posts
     * array. The array parameter is modified, adding additional information
     * about the objects to be fetched with keys AdvancedPostDataFetchManager.
     * 
     * @param posts
     *        Array of posts that need to be populated.
     * @return A QueriesBatch object which stores info about the FQL and Graph
     *         queries to be performed in batch to fetch additional data about
     *         the posts.
     */
    private QueriesBatch prepareForFetch(final JSONArray posts) {

        Map<String, String> fqlQueries = new HashMap<String, String>();
        Map<String, ArrayList<String>> fqlFetcherToObjectsIdsListMap = new HashMap<String, ArrayList<String>>();

        JSONArray graphQueries = new JSONArray();
        Map<String, String> objectIdToGraphFetcherMap = new HashMap<String, String>();

        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);

            if (post == null) {
                continue;
            }

            /*
             * First try to prepare an FQL object to be fetched (FQL fetcher
             * have priority over Graph fetchers (because they query items in
             * batch). If not successful then try in Graph fetchers. It is not
             * possible to query an object in both fetchers for the same post
             * but it is possible to query different objects using different
             * fetchers for the same post. On a post we are using in total only
             * one fetcher but more than one fetcher can be used for the list of
             * posts (and this happens for posts of different types/parameters).
             */
            if (!prepareForFetchFqlData(post, fqlFetcherToObjectsIdsListMap)) {
                // Graph fetchers are tried only when no FQL fetcher took the post, so each post
                // carries at most one marker.
                prepareForFetchGraphData(post, graphQueries, objectIdToGraphFetcherMap);
            }
        }

        // build all the registered fetchers FQL queries
        for (String fetcherId : fqlFetcherToObjectsIdsListMap.keySet()) {
            // Builds one query per fetcher covering every id gathered for it. For example, three
            // event posts produce a single "... WHERE eid IN(a,b,c)" query. Ids are not
            // deduplicated, but results are keyed by id, so posts sharing an object all get the
            // same data. Empty queries are dropped.
            String query =
                    fqlFetchers.get(fetcherId).buildFqlBatchQuery(fqlFetcherToObjectsIdsListMap.get(fetcherId));
            if (!TextUtils.isEmpty(query)) {
                fqlQueries.put(fetcherId, query);
            }
        }

        return new QueriesBatch(fqlQueries, graphQueries, objectIdToGraphFetcherMap);
    }

    /**
     * Checks if an object of the specified type in the internal post data can
     * be fetched using {@link AdvancedPostDataFQLFetcher} and if so adds the
     * identifier of the object to the correct list of objects identifiers to be
     * fetched. The list of objects passed in
     * <code>newfeedPostObjectIdToFQLFetcher</code> will be turned into a
     * concatenated FQL select query in the preparation for the fetching of the
     * items.<br>
     * The method also populates the actual post (from the input posts array
     * from where the data is extracted) with new information about the
     * AdvancedPostDataFQLFetcher object to be used for fetching it.
     * 
     * @param post
     *        JSON object containing newsfeed post information.
     * @param newfeedPostObjectIdToFQLFetcher
     *        Map from fetcher identifiers to the list of object ids to be
     *        fetched by that fetcher. Acts as a container for data to be
     *        fetched
     *        about different objects.
     * @return True if the post was prepared for a FQL query. False if not.
     */
    private boolean prepareForFetchFqlData(final JSONObject post,
            final Map<String, ArrayList<String>> newfeedPostObjectIdToFQLFetcher) {
        // try each fetcher one by one as long as one of the fetchers successful
        // handles the post and prepares it for data fetching
        for (String fetcherId : fqlFetchers.keySet()) {
            // The first fetcher that accepts the post and yields a non-empty id wins. A fetcher
            // that accepts the post but returns no id lets the next one try.
            AdvancedPostDataFQLFetcher fetcher = fqlFetchers.get(fetcherId);
            if (fetcher.shouldFetchAdvancedData(post)) {
                String objectId = fetcher.getFetchItemId(post);
                if (!TextUtils.isEmpty(objectId)) {
                    if (!newfeedPostObjectIdToFQLFetcher.containsKey(fetcherId)) {
                        newfeedPostObjectIdToFQLFetcher.put(fetcherId, new ArrayList<String>());
                    }

                    // The id is queued before the marker is attached. If attaching fails, the id
                    // stays queued and the loop moves on to the next fetcher.
                    newfeedPostObjectIdToFQLFetcher.get(fetcherId).add(objectId);

                    try {
                        // false makes populatePostsWithFetchedData look the fetcher up in
                        // fqlFetchers.
                        post.put(ADVANCED_DATA_KEY, new AdvancedDataInfo(fetcherId, objectId, false));
                    } catch (JSONException e) {
                        Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName()
                                + "] failed to populate post with advanced data info", e);
                        continue;
                    }

                    // prepare was successful
                    return true;
                }
            }
        }

        // prepare was not successful
        return false;
    }

    /**
     * Similar to prepareForFetchFqlData except that the post data will be
     * fetched using Graph API batch queries, not FQL. Graph API fetchers have
     * lower priority than FQL fetchers.
     * 
     * @param post
     *        JSON object containing newsfeed post information.
     * @param graphBatchArray
     *        JSONArray of batch requests to be performed to Graph API.
     * @param objectIdToGraphFetcherMap
     *        Map from the object identifiers to the fetcher identifiers which
     *        are used to get additional data about a certain object.
     * @return True if the post was prepared for a Graph query. False if not.
     */
    private boolean prepareForFetchGraphData(final JSONObject post, final JSONArray graphBatchArray,
            final Map<String, String> objectIdToGraphFetcherMap) {
        // try each fetcher one by one until one of them successfully prepares
        // to fetch additional data for the post
        for (String fetcherId : graphFetchers.keySet()) {
            AdvancedPostDataGraphFetcher fetcher = graphFetchers.get(fetcherId);
            if (fetcher.shouldFetchAdvancedData(post)) {
                // One Graph request is appended per post; nothing merges requests for the same
                // object.
                graphBatchArray.put(fetcher.getGraphQuery(post));

                // make a map with object ids to only one fetcher which is found
                // to be handling that post's data fetching
                objectIdToGraphFetcherMap.put(fetcher.getFetchItemId(post), fetcherId);

                try {
                    // true makes populatePostsWithFetchedData look the fetcher up in
                    // graphFetchers.
                    post.put(ADVANCED_DATA_KEY, new AdvancedDataInfo(fetcherId, fetcher.getFetchItemId(post), true));
                } catch (JSONException e) {
                    Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName()
                            + "] failed to populate post with advanced data info", e);
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Fetches the data for the advanced post info from Facebook using the
     * FacebookWebAPI facilities.
     * 
     * @param batch
     *        QueriesBatch object containing the FQL and Graph queries to be
     *        performed.
     * @return Map from object ids to data about the objects returned from
     *         Facebook.
     */
    private Map<String, JSONObject> fetch(final QueriesBatch batch) {
        // FQL results are stored first and Graph results second, all in one map keyed by object
        // id. A Graph result with the same id replaces the FQL one.
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        fetchObjectsFromFQL(batch.mFqlQueries, result);
        fetchObjectsFromGraph(batch.mGraphQueries, batch.mObjectToFetcherMap, result);

        return result;
    }

    /**
     * Fetches all the items data using FQL which are passed in through the map.
     * Populates the results in the given result map.
     * 
     * @param fqlQueries
     *        Map from the Facebook object type to the individual query.
     * @param result
     *        Map from the Facebook object ids to the data returned from the
     *        query.
     */
    private void fetchObjectsFromFQL(final Map<String, String> fqlQueries, final Map<String, JSONObject> result) {
        // Any of the caught failures drops every FQL result, and the posts keep their original
        // content. Responses come back keyed by the same fetcher ids the queries were stored
        // under.
        try {
            Map<String, JSONArray> batch = FacebookWebAPI.performFQLMultiRequest(fqlQueries);

            for (String fetcherId : batch.keySet()) {
                AdvancedPostDataFQLFetcher fetcher = fqlFetchers.get(fetcherId);
                Map<String, JSONObject> info = fetcher.parseFacebookResponse(batch.get(fetcherId));
                result.putAll(info);
            }

        } catch (JSONException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to fetch objects using FQL", e);
        } catch (IOException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to fetch objects using FQL", e);
        } catch (AuthenticationFailure e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to fetch objects using FQL", e);
        }
    }

    /**
     * Fetches all the items data using Graph API which are passed in through
     * the map. Populates the results in the given result map.
     * 
     * @param graphQueries
     *        List of queries in a JSON format ready to be sent to Facebook as a
     *        batch query.
     * @param objectIdToGraphFetcherMap
     *        Map from the object ids to the fetcher id used to fetch data for
     *        the object.
     * @param result
     *        Map from the Facebook object ids to the data returned from the
     *        query.
     */
    private void fetchObjectsFromGraph(final JSONArray graphQueries, final Map<String, String> objectIdToGraphFetcherMap,
            final Map<String, JSONObject> result) {
        try {
            Bundle parameters = new Bundle();
            parameters.putString("batch", graphQueries.toString());

            // Only JSONException is caught in this method; any failure discards the remaining
            // Graph responses.
            JSONArray batch =
                    new JSONArray(FacebookWebAPI.postHttpRequest(FacebookWebAPI.GRAPH_BASE_URL, parameters));

            if (batch != null) {
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject singleResponse = batch.getJSONObject(i);

                    // Each batch entry carries its body as a JSON string, which is parsed again to
                    // read the object id. Entries with no body, no id, or an id that was not
                    // requested are skipped.
                    if (singleResponse.isNull("body")) {
                        continue;
                    }

                    JSONObject body = new JSONObject(singleResponse.optString("body"));
                    String itemId = body.optString("id");

                    if (TextUtils.isEmpty(itemId) || !objectIdToGraphFetcherMap.containsKey(itemId)) {
                        continue;
                    }

                    // get the right fetcher to be used for the extraction of
                    // the additional data
                    AdvancedPostDataGraphFetcher fetcher = graphFetchers.get(objectIdToGraphFetcherMap.get(itemId));
                    // The fetcher receives the whole response entry, not the parsed body.
                    result.put(itemId, fetcher.parseFacebookResponse(singleResponse));
                }
            }
        } catch (JSONException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to fetch objects using Graph", e);
        }
    }

    /**
     * Populates the posts array with additional data for each post.
     * 
     * @param posts
     *        JSON array containing the newsfeed posts as returned by the normal
     *        Facebook calls.
     * @param data
     *        Map from Facebook object ids to the fetched data from Facebook.
     */
    private void populatePostsWithFetchedData(final JSONArray posts, final Map<String, JSONObject> data) {
        AdvancedPostDataFetcher fetcher;

        for (int i = 0; i < posts.length(); i++) {

            JSONObject post = posts.optJSONObject(i);

            // Posts without a marker were never prepared and are left untouched.
            if (post == null || !post.has(ADVANCED_DATA_KEY)) {
                // there is no extra data about the post, skip it
                continue;
            }

            fetcher = null;
            // The flag stored at prepare time decides which registry the fetcher id belongs to.
            AdvancedDataInfo advancedDataInfo = (AdvancedDataInfo) post.opt(ADVANCED_DATA_KEY);
            if (advancedDataInfo != null) {
                // get the fetcher for the post if any
                if (advancedDataInfo.mIsGraphFetcher) {
                    fetcher = graphFetchers.get(advancedDataInfo.mFetcherId);
                } else {
                    fetcher = fqlFetchers.get(advancedDataInfo.mFetcherId);
                }

                // perform the data fill in if required
                if (fetcher != null && data.containsKey(advancedDataInfo.mItemId)) {
                    fetcher.populatePostWithFetchedData(post, data.get(advancedDataInfo.mItemId));
                }
            }

            // remove the temporary information post information added to the
            // post
            post.remove(ADVANCED_DATA_KEY);
        }
    }
}
