/*
 * Handles posts whose description_tags are non-empty and which lack media data. It picks one
 * tagged page id per post, fetches the page rows in a single FQL select, and converts each row
 * into a link object keyed by page_id. Populating a post sets that object as the post's link and
 * makes the first attachment media entry a link-type item.
 */
package com.tellerix.android.facebook.data.advanced;

import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.FacebookWebAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagesFQLFetcher implements AdvancedPostDataFQLFetcher {

    public PagesFQLFetcher() {
    }

    @Override
    public boolean shouldFetchAdvancedData(JSONObject post) {
        if (post != null) {
            JSONObject descriptionTags = post.optJSONObject("description_tags");
            // An empty description_tags object counts the same as a missing one, so getFetchItemId
            // is reached only for posts that have at least one tag key.
            if (descriptionTags != null && descriptionTags.length() != 0) {
                // only allow fetching page details if the post doesn't already
                // have enough media data
                if (!FacebookWebAPI.hasEnoughMediaData(post)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Map<String, JSONObject> parseFacebookResponse(JSONArray data) {
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject page = data.optJSONObject(i);
            if (page != null) {
                JSONObject item = parseFacebookResponse(page);
                if (item != null) {
                    try {
                        result.put(item.getString("link_id"), item);
                    } catch (JSONException e) {
                        Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName()
                                + "] failed to parse page FB response", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public JSONObject parseFacebookResponse(JSONObject item) {
        JSONObject result = new JSONObject();
        try {
            // page_id, name, page_url and pic_large are required; if any is missing, the page is
            // dropped by returning null.
            result.put("link_id", item.getString("page_id"));
            result.put("title", item.getString("name"));
            result.put("url", item.getString("page_url"));
            result.put("picture", item.getString("pic_large"));
            // Falls back to about when description is missing or empty.
            result.put("summary",
                    (TextUtils.isEmpty(item.optString("description"))) ? item.optString("about") : item
                            .optString("description"));

        } catch (JSONException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to parse page FB response", e);
            result = null;
        }
        return result;
    }

    @Override
    public String getFetchItemId(JSONObject post) {
        // Walks every tag key except "0" and remembers each page-type tag that has an id. It
        // returns at once when the post description contains that tag's name. For example, with
        // description "Dinner at Cafe X" and a key holding a user tag followed by {type:"page",
        // id:"77", name:"Cafe X"}, the result is 77. If no name matches, the last page tag seen is
        // used.
        String fetchItemId = null;
        JSONObject descriptionTags = post.optJSONObject("description_tags");
        if (descriptionTags != null && descriptionTags.length() != 0) {
            JSONObject candidate = null;
            Iterator<?> keys = descriptionTags.keys();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                if ("0".equals(k)) {
                    continue;
                }

                JSONArray tags = descriptionTags.optJSONArray(k);
                if (tags == null || tags.length() == 0) {
                    continue;
                }

                String description = post.optString("description");
                if (description == null) {
                    description = "";
                }

                // loop through all the description tags and find an appropriate
                // one
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject item = tags.optJSONObject(i);

                    if (item != null && "page".equals(item.optString("type")) && item.has("id")) {
                        candidate = item;
                        // optString gives an empty name when the tag has none, and contains("") is
                        // true, so such a page tag is returned at once.
                        if (description.contains(candidate.optString("name"))) {
                            // found a tag which we will use, split from loop
                            return candidate.optString("id");
                        }
                    }
                }
            }

            // fall back to the last page tag found
            if (candidate != null) {
                fetchItemId = candidate.optString("id");
            }
        }

        return fetchItemId;
    }

    @Override
    public String buildFqlBatchQuery(List<String> itemsIds) {
        return "SELECT page_id, name, pic_large, page_url, description, about FROM page WHERE page_id IN("
                + TextUtils.join(",", itemsIds.toArray(new String[itemsIds.size()])) + ")";
    }

    @Override
    public void populatePostWithFetchedData(JSONObject post, JSONObject data) {
        // The link is set before the attachment is read. If the post has no attachment,
        // getJSONObject throws, the link stays set, the media is not touched, and the exception is
        // logged.
        try {
            // populate the link object in the post
            post.put("link", data);

            // modify the attachment object to contain a link media object
            JSONObject attachment = post.getJSONObject("attachment");
            JSONArray medias;
            // An existing first media entry is retyped to link and keeps its other fields.
            // Otherwise a one-element array holding only a type field is created.
            if (attachment.has("media") && attachment.getJSONArray("media").length() > 0) {
                // there is media object, use it
                medias = attachment.getJSONArray("media");
                medias.getJSONObject(0).put("type", "link");
            } else {
                // create a new type link media object
                JSONObject media = new JSONObject();
                media.put("type", "link");
                medias = new JSONArray();
                medias.put(media);
            }

            // Needed to attach a newly built array; for an existing array this puts back the same
            // array.
            attachment.put("media", medias);
        } catch (JSONException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to populate post with fetched page",
                    e);
        }
    }
}
