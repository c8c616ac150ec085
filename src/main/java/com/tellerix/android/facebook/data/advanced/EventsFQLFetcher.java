/*
 * Handles event-created and event-joined posts that lack media data. It takes the event id from
 * the href of the first attachment media item and batches all such ids into one FQL select. Each
 * returned event row becomes a link object with link_id, title, picture and summary, keyed by eid
 * so it can be matched back to the post. The fetch manager calls shouldFetchAdvancedData,
 * getFetchItemId, buildFqlBatchQuery, parseFacebookResponse and populatePostWithFetchedData in
 * that order.
 */
package com.tellerix.android.facebook.data.advanced;

import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.data.FacebookWebAPI;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFQLFetcher implements AdvancedPostDataFQLFetcher {
    /**
     * Both formats use the US locale and the US/Pacific zone, so the summary text does not depend
     * on the device's locale or zone.
     */
    private final SimpleDateFormat onlyDateFormat;
    private final SimpleDateFormat dateWithTimeFormat;
    private final Pattern pattern;
    private final List<Integer> eventPostTypes;

    public EventsFQLFetcher() {
        this.onlyDateFormat = new SimpleDateFormat("MMMMM d", Locale.US);
        this.dateWithTimeFormat = new SimpleDateFormat("MMMMM d, h:mm a", Locale.US);
        this.pattern = Pattern.compile(".+facebook.com/events/([0-9_]+)/?$");
        this.eventPostTypes = new ArrayList<Integer>();

        eventPostTypes.add(FacebookNewsFeedPage.FacebookFeedType.EVENT_CREATED.getCode());
        eventPostTypes.add(FacebookNewsFeedPage.FacebookFeedType.EVENT_JOINED.getCode());

        onlyDateFormat.setTimeZone(TimeZone.getTimeZone("US/Pacific"));
        dateWithTimeFormat.setTimeZone(TimeZone.getTimeZone("US/Pacific"));
    }

    @Override
    public boolean shouldFetchAdvancedData(JSONObject post) {
        if (post != null) {
            int postType = post.optInt("type");
            // optInt gives 0 when type is missing, and 0 is accepted only if it equals one of the
            // two event codes.
            if (eventPostTypes.contains(postType)) {
                if (!FacebookWebAPI.hasEnoughMediaData(post)) {
                    // Requiring an extractable id here means getFetchItemId returns a non-empty id
                    // for every post accepted by this check.
                    if (!TextUtils.isEmpty(getEventId(post))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private String getEventId(JSONObject post) {
        String eventId = null;

        // get event id from post's attachment
        String href = getEventUrl(post);

        if (!TextUtils.isEmpty(href)) {
            Matcher m = pattern.matcher(href);
            if (m.find()) {
                eventId = m.group(1);
            }
        }

        return eventId;
    }

    private String getEventUrl(JSONObject post) {
        String eventUrl = null;
        JSONObject attachment = post.optJSONObject("attachment");
        if (attachment != null) {
            JSONArray media = attachment.optJSONArray("media");
            // Only the first media entry is inspected. optString returns an empty string when href
            // is missing, and getEventId treats that as no id.
            if (media != null && media.optJSONObject(0) != null) {
                eventUrl = media.optJSONObject(0).optString("href");
            }
        }

        return eventUrl;
    }

    @Override
    public Map<String, JSONObject> parseFacebookResponse(JSONArray data) {
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject event = data.optJSONObject(i);
            if (event != null) {
                JSONObject item = parseFacebookResponse(event);
                if (item != null) {
                    try {
                        // Keyed by link_id, which holds the eid string, so the manager can match
                        // each row to the id taken from a post's href.
                        result.put(item.getString("link_id"), item);
                    } catch (JSONException e) {
                        Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName()
                                + "] failed to parse event FB response", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public JSONObject parseFacebookResponse(JSONObject event) {
        JSONObject result = new JSONObject();
        try {
            // getString throws if eid, name or pic_big is missing, or if building the summary
            // fails. The whole row is then dropped by returning null.
            result.put("link_id", event.getString("eid"));
            result.put("title", event.getString("name"));
            result.put("picture", event.getString("pic_big"));
            result.put("summary", buildEventSummary(event));

        } catch (JSONException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to parse event FB response", e);
            result = null;
        }
        return result;
    }

    private String buildEventSummary(JSONObject event) throws JSONException {
        // start_time is read as seconds and multiplied by 1000 to get milliseconds. is_date_only
        // selects the format without a time of day.
        StringBuilder sb =
                new StringBuilder(
                        (event.getBoolean("is_date_only")) ? onlyDateFormat.format(event.getLong("start_time") * 1000L)
                                : dateWithTimeFormat.format(event.getLong("start_time") * 1000L));

        // isNull is true both for an absent key and for JSON null. Each part that is present is
        // added on its own line after the date.
        if (!event.isNull("location")) {
            sb.append("\n" + event.getString("location"));
        }

        if (!event.isNull("description")) {
            sb.append("\n" + event.getString("description"));
        }

        return sb.toString();
    }

    @Override
    public String getFetchItemId(JSONObject post) {
        return getEventId(post);
    }

    @Override
    public void populatePostWithFetchedData(JSONObject post, JSONObject data) {
        try {
            // The url comes from the post's own attachment href, because the FQL select does not
            // return one.
            data.put("url", getEventUrl(post));
            post.put("link", data);
        } catch (JSONException e) {
            Log.e(FacebookWebAPI.TAG, "[" + this.getClass().getName() + "] failed to populate post with fetched event",
                    e);
        }
    }

    @Override
    public String buildFqlBatchQuery(List<String> itemsIds) {
        // The ids are joined with commas, without quotes, inside IN(...), giving one query for all
        // event posts in the batch.
        return "SELECT eid, name, description, pic_big, start_time, end_time, is_date_only, location"
                + " FROM event WHERE eid IN(" + TextUtils.join(",", itemsIds.toArray(new String[itemsIds.size()]))
                + ")";
    }
}
