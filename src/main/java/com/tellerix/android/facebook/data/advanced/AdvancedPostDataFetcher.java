package com.tellerix.android.facebook.data.advanced;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface which defines a collection of methods which manages extracting data
 * from posts in Facebook news feed, fetching more data about that post and
 * populating the add more data information back into the post.
 */
public interface AdvancedPostDataFetcher {

    /**
     * Checks to see if, from additional data about that post can be fetched.
     * Present data about a post can vary depending of different metrics
     * available in Facebook news feed data. For example, posts about external
     * links usually contain the same data about an external link as if you
     * fetch it from the external server, but in the event posts there is not
     * enough information to correctly show the event so more information can be
     * fetched by using other Graph API calls.
     * 
     * @param post
     *        The Facebook news feed object for the post in question.
     * @return False if the post has all the information which can be fetched
     *         from Facebook already. True if more information need to be fetched
     *         from Facebook.
     */
    boolean shouldFetchAdvancedData(final JSONObject post);

    /**
     * Parses data received from a query in Facebook which returns a list of
     * Facebook objects. Defined just to unify the approach for parsing data for
     * both FQL and Graph API fetchers.
     * 
     * @param data
     *        JSONArray containing the data about the Facebook objects queried.
     * @return Map from Facebook object id to ready to consume JSON object
     *         containing data about a filled in post.
     */
    Map<String, JSONObject> parseFacebookResponse(final JSONArray data);

    /**
     * Parses data received from a query in Facebook. This is a single object
     * parse function. It is used to parse each individual object from the array
     * of Facebook objects returned by Facebook.
     * 
     * @param data
     *        JSONObject representing information returned from Facebook.
     * @return JSON object which is data consumer ready (means that the object
     *         needs no additional post-processing).
     */
    JSONObject parseFacebookResponse(final JSONObject data);

    /**
     * Extracts from the post the identifier of the Facebook object about which
     * more data is to be fetched.
     * 
     * @param post
     *        The Facebook news feed object for the post in question.
     * @return Identifier of the Facebook object, or null if none was found.
     */
    String getFetchItemId(final JSONObject post);

    /**
     * Fills the post with the data fetched from Facebook.
     */
    void populatePostWithFetchedData(final JSONObject post, final JSONObject info);

}
