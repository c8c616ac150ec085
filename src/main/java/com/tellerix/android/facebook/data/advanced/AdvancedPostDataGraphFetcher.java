package com.tellerix.android.facebook.data.advanced;

import org.json.JSONObject;

/**
 * Interface defining a specific way of fetching additional data (non-media)
 * about news feed posts.
 */
public interface AdvancedPostDataGraphFetcher extends AdvancedPostDataFetcher {

    /**
     * Builds a query to fetch additional data about the post in question form
     * the Facebook server.
     * 
     * @param post
     *        JSON object containing information about a Facebook news feed
     *        item which needs to be populated with more data.
     * @return JSON object, representing a single batchable Graph API query
     */
    JSONObject getGraphQuery(final JSONObject post);
}
