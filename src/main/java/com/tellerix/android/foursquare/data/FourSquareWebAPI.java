package com.tellerix.android.foursquare.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.tellerix.android.facebook.util.JSONCursor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple interface to the Foursquare web REST API. Makes it easy to receive and interpret the
 * Foursquare web responses for the typical activities supported by the app.
 * 
 * VENUES (The Foursquare concept of a place):
 * Search method searches venues near a set of optional geographic coordinates (provided
 *  by calling Activity); additional optional parameters are: intent, categoryId, and a text query.
 * The Details method is called with Foursquare venue IDs and returns info including address, etc.
 *  
 * HERE NOW:
 * Venue details of a signed in user include the people, friends first, who are checked in
 *  at the venue.
 * 
 * CHECK IN:
 * Call to "add check in".
 *  
 * SPECIALS:
 * The specials of a venue are collected into a list for the corresponding location.
 */
public class FourSquareWebAPI {

	// Over the air authentication information
    public static String mAccessToken = null;

    /**
     * Both timeouts are in milliseconds: 60 s to read, 5 s to connect.
     */
    private static final int READ_REQ_TIMEOUT = 60000;
    private static final int REQUEST_TIMEOUT = 5000;
	private static final boolean DEBUG = false;

	private static final String TAG = FourSquareWebAPI.class.getSimpleName();

	/**
	 * Constants related to the Foursquare web API urls.
	 */
	public static final String FS_URL = "https://api.foursquare.com/v2/";
	public static final String FS_VENUE_REQUESTS = "requests";
	public static final String FS_SLASH = "/";
	public static final String FS_CHECKIN_ADD_URL = "checkins/add";
	public static final String FS_TODO_URL = "marktodo";
	public static final String FS_VENUE_DETAIL_URL = "venues/";
	public static final String FS_VENUES_SEARCH_URL = "venues/search";
	public static final String FS_VENUES_EXPLORE_URL = "venues/explore";
	public static final String FS_HERENOW_ADD_URL = FS_SLASH + "herenow";
	public static final String FS_VENUE_MULTI_URL = "multi";
	public static final String FS_VENUE_MULTI_URL_CMDSEP = ",";
	public static final String FS_VENUES_SEARCH_INTENT_MATCH = "match";
	public static final String FS_VENUES_SEARCH_INTENT_SPECIALS = "specials";

	/**
	 * General constants 
	 */
	public static final String VSTRING = "20110518";
	
    /**
     * HTTP constants.
     */
    public static final String HTTP_VERB_GET = "GET";
    public static final String HTTP_VERB_POST = "POST";
    
    
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// FOURSQUARE RESPONSE FIELD IDENTIFIERS
	public static final String ADDRESS = "address";
	public static final String ALTITUDE = "alt";
	public static final String ALTITUDEACCURACY = "altAcc";
	public static final String BASIS = "basis";
	public static final String BROADCAST = "broadcast";
	public static final String CATEGORIES = "categories";
	public static final String CATEGORYID = "categoryId";
	public static final String CHECKINSCOUNT = "checkinsCount";
	public static final String CITY = "city";
	public static final String CODE = "code";
	public static final String COUNT = "count";
	public static final String COUNTRY = "country";
	public static final String CROSSSTREET = "crossStreet";
	public static final String DESCRIPTION = "description";
	public static final String DETAIL = "detail";
	public static final String DISTANCE = "distance";
	public static final String ERRORDETAIL = "errorDetail";
	public static final String ERRORTYPE = "errorType";
	public static final String FINEPRINT = "finePrint";
	public static final String FIRSTNAME = "firstName";
	public static final String FRIENDS = "friends";
	public static final String GROUPS = "groups";
	public static final String HEIGHT = "height";
	public static final String HERENOW = "hereNow";
	public static final String ICON = "icon";
	public static final String ID = "id";
	public static final String INTENT = "intent";
	public static final String ITEMS = "items";
	public static final String LASTNAME = "lastName";
	public static final String LAT = "lat";
	public static final String LATLONG = "ll";
	public static final String LATLONGACCURACY = "llAcc";
	public static final String LINKEDID = "linkedId";
	public static final String LIMIT = "limit";
	public static final String LNG = "lng";
	public static final String LOCATION = "location";
	public static final String MESSAGE = "message";
	public static final String META = "meta";
	public static final String NAME = "name";
	public static final String NEARBY = "nearby";
	public static final String PHOTO = "photo";
	public static final String POSTAL_CODE = "postalCode";
	public static final String PROGRESS = "progress";
	public static final String PROGRESSDESCRIPTION = "progressDescription";
	public static final String PROVIDERID = "providerId";
	public static final String PRIMARY = "primary";
	public static final String QUERY = "query";
	public static final String RADIUS = "radius";
	public static final String RECOMMENDED = "recommended";
	public static final String RESPONSES = "responses";
	public static final String RESPONSE = "response";
	public static final String SECTION = "section";
	public static final String SHOUT = "shout";
	public static final String SIZES = "sizes";
	public static final String STATE = "state";
	public static final String STATS = "stats";
	public static final String TARGET = "target";
	public static final String TEXT = "text";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String UNLOCKED = "unlocked";
	public static final String URL = "url";
	public static final String USER = "user";
	public static final String VENUE_ID = "venueId";
	public static final String VENUE = "venue";
	public static final String SPECIALS = "specials";
	public static final String V = "v";
	public static final String WIDTH = "width";
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// FS_URL SPECIFIC FIELDS
	public static final String FOURSQUARE_RESP_CHECKIN = "checkin";
	public static final String FOURSQUARE_RESP_FLD_ID = "id";
	public static final String FOURSQUARE_RESP_FLD_TIP = "tip";
	public static final String FOURSQUARE_RESP_TODO = "todo";
	public static final String TRENDING = "trending";
	
	// FS_URL return codes
    public static final int FOURSQUARE_SUCCESS_CODE = 200;
    public static final int FOURSQUARE_AUTHERROR_CODE = 401;	// Unable to authorize Foursquare user
    
    // FS_URL GENERAL ERROR MESSAGES
    public static final String FOURSQUARE_RATELIMITERROR_TYPE = "rate_limit_exceeded";

	
	/*
	 *  The following constants are options for the intent parameter of the venuesSearch function:				
	 *		checkin - Finds places the user could check into 
	 *		match - Used to match a string of text to a specific venue
	 *		specials - intent of looking for venues with specials
	 */
	public enum VenuesSearchIntent {
		CHECKIN,
		MATCH,
		SPECIALS
	}
	

	/**
	 * Constants of the special icons location
	 */
	public static final String FS_SPECICON_URL = "http://foursquare.com/img/specials/";
	public static final String FS_SPECICON_EXT = ".png";
	
	/**
	 * Constants related to client_id and client_secret
	 */
	private static final String INQFOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String INQFOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	public static final String OAUTH_TOKEN = "oauth_token";
	
	public static final String PHOTOS = "photos";
	
	/**
	 * Default radius in explore venues api
	 */
	private static final int DEFAULT_RADIUS = 800;
	
	
	
	
	public static void setToken (String token) {
		mAccessToken = token;
	}
	
	public static String getToken () {
		return mAccessToken;
	}


	// verify the response from Foursquare api call
	private static void verifyResponse (JSONObject jsonResponse) throws JSONException, FourSquareWebAPIException {
		// A meta.code other than 200 throws with the server's errorType and errorDetail. If either
		// field is missing, getString throws JSONException instead; a missing meta or code does
		// the same.
		JSONObject meta = jsonResponse.getJSONObject(META);
		int responseCode = meta.getInt(CODE);
		if (FOURSQUARE_SUCCESS_CODE != responseCode) {
			String errorType = meta.getString(ERRORTYPE);
			String errorDetail = meta.getString(ERRORDETAIL);
			throw (new FourSquareWebAPIException(responseCode, errorType, errorDetail));
		}
	}

	/**
	 * Ability to call Foursquare web services (REST api) to handle the 'Search Venues' activity.
	 * This activity retrieves information about venues near a given set of coordinates.  Returns
	 * the first group with nearby type.
	 * <p>
	 * Parameters can define an api call for search venues near the given <i>latitude</i> and
	 * <i>longitude</i>, a specific <i>intent</i>, a <i>categoryId</i>, <i>url</i> and a <i>query</i>.
	 * A given provider id and linked id can be attached to the search.
	 * The <object>FourSquareWebAPI.setToken</object> value must be set prior to making this call,
	 * otherwise null is returned.
	 * </p>
	 *
	 * @param context - the Context to be used in reading resources.
	 * @param latitude - the latitude of the search centroid, the center of a circle
	 * @param longitude - the longitude of the search centroid, the center of a circle
	 * @param latLongAccuracy - latitude/longitude accuracy in meters
	 * @param altitude - will enable 3D searches based on altitude combined with horizontal latlng
	 * @param altitudeAccuracy - vertical altitude accuracy, in meters
	 * @param query - narrows down results to venues that match search query text
	 * @param limit - max number of venues to return, not sent if left at 0
	 * @param intent - checking for nearby venues, matching a venue, or looking for specials
	 * @param categoryId - comma separated list of category ids to filter results
	 * @param url - comma separated list of URLs for a place
	 * @param providerId - id of the provider
	 * @param linkedId - id in the provider's system
	 * @throws FourSquareWebAPIException 
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws NullPointerException
	 */
	public static JSONCursor venuesSearch(Context context,
								   float latitude, float longitude,
								   int latLongAccuracy, 
								   int altitude, int altitudeAccuracy,
								   String query, 
								   int limit, VenuesSearchIntent intent, 
				                   String categoryId,
				                   String url,
				                   String providerId,
				                   String linkedId) 
			           throws MalformedURLException, IOException, NullPointerException, FourSquareWebAPIException {
		
		// This needs a signed-in user: with no token nothing is sent and null is returned. Null is
		// also returned when no "nearby" group exists or the JSON fails to parse, which is only
		// logged.
		if (TextUtils.isEmpty(mAccessToken))
			return null;
		
		Bundle params = new Bundle();
		
		// Exactly (0,0) is treated as no location and ll is left out. Any other pair is sent as
		// e.g. "40.7,-74.0", since Float.toString(40.7f) gives "40.7".
		if ((0 != latitude) || (0 != longitude)) {
			params.putString(LATLONG, Float.toString(latitude) + "," + Float.toString(longitude));
		}
		if (0 != latLongAccuracy) {
			params.putString(LATLONGACCURACY, Integer.toString(latLongAccuracy));
		}
		if (0 != altitude) {
			params.putString(ALTITUDE, Integer.toString(altitude));
		}
		if (0 != altitudeAccuracy) {
			params.putString(ALTITUDEACCURACY, Integer.toString(altitudeAccuracy));
		}
		if (null != query) {
			params.putString(QUERY, query);
		}
		if (0 != limit) {
			params.putString(LIMIT, Integer.toString(limit));
		}
		// CHECKIN sends no intent parameter. intent must not be null: null passes this test, and
		// the switch on it throws NullPointerException.
		if (VenuesSearchIntent.CHECKIN != intent) {
			switch (intent) {
				case MATCH:
					params.putString(INTENT, FS_VENUES_SEARCH_INTENT_MATCH);
					break;
				case SPECIALS:
					params.putString(INTENT, FS_VENUES_SEARCH_INTENT_SPECIALS);
					break;
				default:
					break;
			}
		}
		// categoryId is only sent with the CHECKIN intent and is dropped for MATCH and SPECIALS.
		if ((null != categoryId) && (VenuesSearchIntent.CHECKIN == intent)) {
			params.putString(CATEGORYID, categoryId);
		}
		if (null != url) {
			params.putString(URL, url);
		}
		// providerId and linkedId are only sent as a pair; one without the other is ignored.
		if ((null != providerId) && (null != linkedId)) {
			params.putString(PROVIDERID, providerId);
			params.putString(LINKEDID, linkedId);
		}
		
		params.putString(OAUTH_TOKEN, mAccessToken);
		
		String response = openUrl(FS_URL + FS_VENUES_SEARCH_URL, HTTP_VERB_GET, params);
		
		if (TextUtils.isEmpty(response))
			throw new NullPointerException();

		try {
			JSONObject jsonResponse = new JSONObject(response);

			// extract the response
			verifyResponse(jsonResponse);

			// get venue list. look for nearby type group
			JSONObject jsonResponseElement = jsonResponse.getJSONObject(RESPONSE);
			JSONArray venueGroupsArray = jsonResponseElement.getJSONArray(GROUPS);
			for (int i = 0; i < venueGroupsArray.length(); i++) {
				JSONObject jsonGroupsElement = venueGroupsArray.getJSONObject(i);
				String groupType = jsonGroupsElement.getString(TYPE);
				// Only the first group whose type matches "nearby", ignoring case, is used; if
				// none matches, the method returns null.
				if (0 == groupType.compareToIgnoreCase(NEARBY)) {
					JSONArray venuesArray = jsonGroupsElement.getJSONArray(ITEMS);
					// since no details api call is made for a venue search, fill the venue fields from the item itself
					for (int j=0; j< venuesArray.length(); j++) {
						// Each item is its own source, so fillVenueJSON adds flat fields to it and
						// strips its nested location, stats and specials in place.
						JSONObject jsonItem = venuesArray.optJSONObject(j);
						fillVenueJSON(context, null, jsonItem);
					}
					// This rereads the same array from the group, so the cursor sees the items as
					// just modified.
					return (new JSONCursor(jsonGroupsElement.getJSONArray(ITEMS)));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return null;
	}

	/**
	 * Ability to call Foursquare web services (REST api) to handle the 'Explore Venues - search for things to do in the area' activity.
	 * This activity retrieves information about venues near a given set of coordinates.  Returns
	 * the first group with recommended type.
	 * <p>
	 * Parameters can define an api call for explore venues near the given <i>latitude</i> and
	 * <i>longitude</i>, a <i>radius</i>, <i>section</i>, a <i>query</i> and <i>limit</i>.
	 * </p>
	 * 
	 * @param context - the Context to be used in reading resources.
	 * @param latitude - the latitude of the search centroid, the center of a circle
	 * @param longitude - the longitude of the search centroid, the center of a circle
	 * @param latLongAccuracy - latitude/longitude accuracy in meters
	 * @param altitude - will enable 3D searches based on altitude combined with horizontal latlng
	 * @param altitudeAccuracy - vertical altitude accuracy, in meters
	 * @param radius - narrows down results to venues that are in given radius, DEFAULT_RADIUS if 0
	 * @param section - limit that defines venues in relevance to user or shops or food or drinks or venue types
	 * @param query - narrows down results to venues that match search query text
	 * @param limit - max number of venues to return, not sent if left at 0
	 * @param basis - to filter results on the basis of venue or general explore geo bias
	 * @throws FourSquareWebAPIException 
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws NullPointerException
	 * 
	 */
	public static JSONCursor venuesExplore(Context context,
								   double latitude, double longitude,
								   int latLongAccuracy, 
								   int altitude, int altitudeAccuracy,
								   int radius, String section,
								   String query, 
								   int limit, String basis) 
			           throws MalformedURLException, IOException, NullPointerException, FourSquareWebAPIException {
		
		// Unlike venuesSearch this needs no token: it sends v and the client credentials, so it
		// works when signed out. Any JSON problem becomes a FourSquareWebAPIException, while a
		// missing "recommended" group returns null.
		Bundle params = new Bundle();
		
		if ((0 != latitude) || (0 != longitude)) {
			params.putString(LATLONG, Double.toString(latitude) + "," + Double.toString(longitude));
		}
		if (0 != latLongAccuracy) {
			params.putString(LATLONGACCURACY, Integer.toString(latLongAccuracy));
		}
		if (0 != altitude) {
			params.putString(ALTITUDE, Integer.toString(altitude));
		}
		if (0 != altitudeAccuracy) {
			params.putString(ALTITUDEACCURACY, Integer.toString(altitudeAccuracy));
		}
		// A radius of 0 means DEFAULT_RADIUS, so radius is always sent; 0 becomes "800".
		if (0 != radius) {
			params.putString(RADIUS, Integer.toString(radius));
		} else {
			params.putString(RADIUS, Integer.toString(DEFAULT_RADIUS));
		}
		if (null != section) {
			params.putString(SECTION, section);
		}
		if (null != query) {
			params.putString(QUERY, query);
		}
		if (0 != limit) {
			params.putString(LIMIT, Integer.toString(limit));
		}
		if (null != basis) {
			params.putString(BASIS, basis);
		}
		params.putString(V, VSTRING);
		params.putString(CLIENT_ID, INQFOURSQUARE_CLIENT_ID);
		params.putString(CLIENT_SECRET, INQFOURSQUARE_CLIENT_SECRET);
		
        String response = openUrl(FS_URL + FS_VENUES_EXPLORE_URL, HTTP_VERB_GET, params);
		
		if (TextUtils.isEmpty(response))
			throw new NullPointerException();

		try {
			JSONObject jsonResponse = new JSONObject(response);

			// extract the response
			verifyResponse(jsonResponse);

			// get venue list. look for recommended type group
			JSONObject jsonResponseElement = jsonResponse.getJSONObject(RESPONSE);
			JSONArray venueGroupsArray = jsonResponseElement.getJSONArray(GROUPS);
			for (int i = 0; i < venueGroupsArray.length(); i++) {
				JSONObject jsonGroupsElement = venueGroupsArray.getJSONObject(i);
				String groupType = jsonGroupsElement.getString(TYPE);
				if (0 == groupType.compareToIgnoreCase(RECOMMENDED)) {
					JSONArray itemsArray = jsonGroupsElement.getJSONArray(ITEMS);
					// shift venue details into each item
					for (int j=0; j< itemsArray.length(); j++) {
						JSONObject item = itemsArray.optJSONObject(j);
						// The venue's fields are copied up into the item and the "venue" wrapper
						// removed, so each cursor row is flat. Items without a venue pass through
						// unchanged.
						if (item.has(VENUE)) {
							JSONObject jsonVenue = item.getJSONObject(VENUE);
							fillVenueJSON(context, jsonVenue, item);
							item.remove(VENUE);
						}
					}
					return (new JSONCursor(jsonGroupsElement.getJSONArray(ITEMS)));
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			throw new FourSquareWebAPIException();
		}

		return null;
	}
	
	/*
	 * fill venue details from srcVenue into the item JSON; if srcVenue is null the item itself is
	 * used as the source
	 */
	private static void fillVenueJSON(Context context, JSONObject srcVenue, JSONObject item) throws MalformedURLException, IOException, NullPointerException, JSONException, FourSquareWebAPIException {
		// With no separate source the item fills itself, so the removals of location, stats and
		// specials below strip those nested objects from the item itself.
		if (null == srcVenue) {
			srcVenue = item;
		}
		if (srcVenue.has(NAME))	{			
			item.put("name", srcVenue.getString(NAME));	
		}
		if(srcVenue.has(ID))	{
			item.put("place_id", srcVenue.getString(ID));
		}
		item.put("photo_url", "photoURL");
		if (srcVenue.has(CATEGORIES))	{
			//category name/id/icon
			JSONArray categories = srcVenue.getJSONArray(CATEGORIES);
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = categories.getJSONObject(i);
				// Any category that has a primary field counts, whatever its value. When several
				// do, the last one's name, id and icon win, and each must have all three or
				// JSONException is thrown.
				if(category.has(PRIMARY))	{
					item.put("cat_name", category.getString(NAME));
					item.put("cat_id", category.getString(ID));
					item.put("cat_url", category.getString(ICON));
				}
			}
		}
		if (srcVenue.has(LOCATION))	 {
			JSONObject location = srcVenue.getJSONObject(LOCATION);
			item.put("loc_address", location.has(ADDRESS) ? location.getString(ADDRESS) : "");
			item.put("loc_city", location.has(CITY) ? location.getString(CITY) : "");
			item.put("loc_state", location.has(STATE) ? location.getString(STATE) : "");
			item.put("loc_country", location.has(COUNTRY) ? location.getString(COUNTRY) : "");
			item.put("loc_postal_code", location.has(POSTAL_CODE) ? location.getString(POSTAL_CODE) : "");
			item.put("loc_crossStreet", location.has(CROSSSTREET) ? location.getString(CROSSSTREET) : "");
			item.put("loc_distance", location.has(DISTANCE) ? location.getString(DISTANCE) : "");
			// Coordinates are copied as strings when present but default to Integer 0, so readers
			// see mixed types.
			item.put("loc_lat", location.has(LAT) ? location.getString(LAT) : Integer.valueOf(0));
			item.put("loc_lng", location.has(LNG) ? location.getString(LNG) : Integer.valueOf(0));
			if(location.has(LAT) && location.has(LNG))	{	
				// This is a static map centered on and marked at the venue; %7C is the encoded "|"
				// inside the marker value. Zoom and size follow the screen, e.g.
				// zoom=17&size=475x424 on a high density 480x800 display.
				String url = "http://maps.google.com/maps/api/staticmap?center="+location.getString(LAT)+","+location.getString(LNG)
						+"&markers=color:red%7C"+location.getString(LAT)+","+location.getString(LNG)
						+"&zoom="+getMapZoom(context)
						+"&size="+getMapDimension(context)
						+"&sensor=false";
				item.put("map_url", url);	
			}
			// This is removed only after all its values are read; the flat loc_ fields replace it
			// in the row.
			srcVenue.remove(LOCATION);
		}
		
		if (srcVenue.has(STATS)) {
			JSONObject stats = srcVenue.getJSONObject(STATS);
			item.put("stats_checkinsCount", stats.has(CHECKINSCOUNT) ? stats.getString(CHECKINSCOUNT) : "0");
			srcVenue.remove(STATS);
		}

		// Reset first so the here-now keys exist with empty or zero values, even when signed out
		// or when the venue has no hereNow.
		resetJSONForHereNow(item);
		// Get herenow count if user signed in
		if (!TextUtils.isEmpty(mAccessToken) && srcVenue.has(HERENOW)) {
			JSONObject hereNowJSON = srcVenue.getJSONObject(HERENOW);
			int nPeopleCount = hereNowJSON.getInt(COUNT);
			item.put("num_herenow_people", nPeopleCount);
		} 
		
		item.put("loc_specials", "");
		// specials has multiple JSONObjects for a venue
		if (srcVenue.has(SPECIALS)) {
			JSONArray specialsArray = srcVenue.getJSONArray(SPECIALS);
			// Add the parsed values to each special JSON and collect the special ids
			String currentSpecialId = "";
			// Each special gains flat spec_ fields beside its own. An id is required, and a
			// missing one throws JSONException. Ids are joined with a trailing comma, e.g. "a,b,",
			// which the trim below turns into "a,b"; an empty array leaves "".
			for (int i = 0; i < specialsArray.length(); i++) {
				JSONObject specialJSON = specialsArray.getJSONObject(i);
				specialJSON.put("spec_id", specialJSON.getString(ID));
				currentSpecialId = currentSpecialId+specialJSON.getString(ID)+",";
				specialJSON.put("spec_type", specialJSON.has(TYPE) ? specialJSON.getString(TYPE) : "");
				specialJSON.put("spec_title", specialJSON.has(TITLE) ? specialJSON.getString(TITLE) : "");
				specialJSON.put("spec_message", specialJSON.has(MESSAGE) ? specialJSON.getString(MESSAGE) : "");
				specialJSON.put("spec_description", specialJSON.has(DESCRIPTION) ? specialJSON.getString(DESCRIPTION) : "");
				specialJSON.put("spec_fineprint", specialJSON.has(FINEPRINT) ? specialJSON.getString(FINEPRINT) : "");
				specialJSON.put("spec_isunlock", specialJSON.has(UNLOCKED) ? specialJSON.getString(UNLOCKED) : "");
				specialJSON.put("spec_state", specialJSON.has(STATE) ? specialJSON.getString(STATE) : "");
				specialJSON.put("spec_progress", specialJSON.has(PROGRESS) ? specialJSON.getInt(PROGRESS) : 0);
				specialJSON.put("spec_progdesc", specialJSON.has(PROGRESSDESCRIPTION) ? specialJSON.getString(PROGRESSDESCRIPTION) : "");
				// spec_minutes_unlock is read from the detail field, and -1 marks it as absent, as
				// it does for spec_target; spec_progress defaults to 0.
				specialJSON.put("spec_minutes_unlock", specialJSON.has(DETAIL) ? specialJSON.getInt(DETAIL) : -1);
				specialJSON.put("spec_target", specialJSON.has(TARGET) ? specialJSON.getInt(TARGET) : -1);
				// For example, icon "x" becomes FS_SPECICON_URL + "x.png".
				specialJSON.put("icon_url", specialJSON.has(ICON) ? (FS_SPECICON_URL + specialJSON.getString(ICON) + FS_SPECICON_EXT) : "");
			}
			int idx = currentSpecialId.lastIndexOf(",");
			if (idx != -1) {
			     currentSpecialId = currentSpecialId.substring(0, idx); // remove last comma
			}
			item.put("loc_specials", currentSpecialId );
			
			// The array is kept under nearbyspecials for getSpecialsCursor. Removing the original
			// key does not affect it, since both keys refer to the same array.
			item.put("nearbyspecials", specialsArray);
			srcVenue.remove(SPECIALS);
		}
	}

	/**
	 * Ability to call Foursquare web services (REST api) to retrieve venue detail.
	 * <p>
	 * If the <object>FourSquareWebAPI.setToken</object> value is set, all venues are requested
	 * in a single multi call; otherwise each venue is requested individually.  The resulting
	 * cursor holds one row per venue, in the order of <i>venueIds</i>.
	 * </p>
	 * 
	 * @param venueIds - string array of venue identifiers
	 *  
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws FourSquareWebAPIException 
	 * @throws NullPointerException 
	 */
	public static JSONCursor venueDetail(String[] venueIds) throws IOException, FourSquareWebAPIException, MalformedURLException, NullPointerException {
		Bundle params = new Bundle();

		JSONCursor cursor = null;
		// If user logged in, then call multi api otherwise individual api calls	
		if (!TextUtils.isEmpty(mAccessToken)) {
			params.putString(OAUTH_TOKEN, mAccessToken);
			params.putString(V, VSTRING);

			// Build request string for multiple requests
			String multiVenueRequest = "";
			// For ids a and b this builds "/venues/a,/venues/b,", and the trailing comma is sent
			// as is. An empty venueIds sends an empty requests value.
			for (String venueId : venueIds) {
				multiVenueRequest += (FS_SLASH + FS_VENUE_DETAIL_URL + venueId + FS_VENUE_MULTI_URL_CMDSEP);
			}
			params.putString(FS_VENUE_REQUESTS,multiVenueRequest);

			String response = openUrl(FS_URL + FS_VENUE_MULTI_URL, HTTP_VERB_GET, params);

			if (TextUtils.isEmpty(response))
				throw new NullPointerException();

			try {
				JSONObject jsonResponse = new JSONObject(response);

				// extract the response
				verifyResponse(jsonResponse);

				// Prepare json for each venue, put them in responses array of cursor data and return cursor
				JSONObject venuesResponse =  jsonResponse.optJSONObject(RESPONSE);
				// responses holds one envelope per request, and each carries its own meta, which
				// venueDetailResponse checks.
				JSONArray venues = venuesResponse.optJSONArray(RESPONSES);

				for (int j=0; j<venues.length(); j++) {
					JSONObject item =  venues.getJSONObject(j);			
					item = venueDetailResponse(item);	
					// add the requested venue id as place_id
					item.put("place_id", venueIds[j]);
					// The envelope is replaced by the flattened venue, so every row is a venue
					// object, matching the signed-out branch.
					venues.put(j, item);
				}

				cursor = new JSONCursor(venues);

			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
				throw new FourSquareWebAPIException();
			}
		}
		else {
			// get details individually
			JSONArray venuesArray = new JSONArray();

			// traverse venuesIds, fill venue details, store each venue object in a single cursor JSON and return it
			for (String venueId : venueIds) {
				// When signed out there is one HTTP request per id, and any failure aborts the
				// whole list.
				JSONObject response = venueDetail(venueId);
				// add the requested venue id as place_id
				try {
					response.put("place_id", venueId);
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					throw new FourSquareWebAPIException();
				}
				// add each JSON to cursor to remain consistent with multi details cursor
				venuesArray.put(response);
			}
			cursor = new JSONCursor(venuesArray);
		}
		
		return cursor;
	}
	
	/**
	 * Fetches venue details
	 * @throws MalformedURLException
	 * @throws FourSquareWebAPIException
	 * @throws IOException
	 * @throws NullPointerException 
	 */
	private static JSONObject venueDetail(String venueId) throws MalformedURLException, IOException, FourSquareWebAPIException, NullPointerException {
		// This authenticates with the client credentials and, unlike the multi request, sends no v
		// parameter.
		Bundle params = new Bundle();
		
		params.putString(CLIENT_ID, INQFOURSQUARE_CLIENT_ID);
		params.putString(CLIENT_SECRET, INQFOURSQUARE_CLIENT_SECRET);
		
		String response = openUrl(FS_URL + FS_VENUE_DETAIL_URL + venueId, HTTP_VERB_GET, params);
		
		if (TextUtils.isEmpty(response))
			throw new NullPointerException();

		try {
			JSONObject venuesResponse = new JSONObject(response);
			return venueDetailResponse(venuesResponse);
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			throw new FourSquareWebAPIException();
		}
	}

	/**
	 * @param venuesResponse
	 * @return
	 * @throws MalformedURLException 
	 * @throws FourSquareWebAPIException 
	 */
	private static JSONObject venueDetailResponse(JSONObject venuesResponse) throws MalformedURLException, FourSquareWebAPIException {
		try {
			// extract the response
			verifyResponse(venuesResponse);
			
			// Only the nested venue object is returned; meta and the rest of the envelope are
			// dropped.
			JSONObject venue = venuesResponse.optJSONObject(RESPONSE).getJSONObject(VENUE);

			venue.put("photo_url", "");
			if (venue.has(PHOTOS))	{			
				JSONObject photos = venue.getJSONObject(PHOTOS);
				JSONArray photoGroupsArray = photos.getJSONArray(GROUPS);
				for(int j = 0; j< photoGroupsArray.length(); j++)	{
					JSONObject photoGroup = photoGroupsArray.getJSONObject(j);
					String groupType = photoGroup.getString(TYPE);
					// Only the first photo group of type "venue" is examined, as the break below
					// ends the loop, and only its first image is used.
					if (0 == groupType.compareToIgnoreCase(VENUE)) {
						JSONArray imagesArray = photoGroup.getJSONArray(ITEMS);
						if (imagesArray.length() > 0) {
							JSONObject imgItem =  imagesArray.optJSONObject(0);
							venue.put("photo_url", imgItem.has(URL) ? imgItem.getString(URL) : "");
							if (imgItem.has(SIZES)) { 
								JSONObject imgSizes = imgItem.getJSONObject(SIZES);
								JSONArray imgItems = imgSizes.getJSONArray(ITEMS);
								int maxHeight = Integer.MAX_VALUE;
								int maxWidth = Integer.MAX_VALUE;
								for (int k = 0; k< imgItems.length(); k++) {
									JSONObject img = imgItems.getJSONObject(k);
									int itemWidth = img.has(WIDTH) ? img.getInt(WIDTH) : 0;
									int itemHeight = img.has(HEIGHT) ? img.getInt(HEIGHT) : 0;
									// A size missing width or height counts as 0 and never
									// qualifies. The last listed size with both sides at least
									// IMAGE_DIMEN sets photo_url; if none qualifies, the image's
									// own url stays.
									if ((itemWidth < maxWidth) && (itemWidth >= IMAGE_DIMEN) && (itemHeight < maxHeight) && (itemHeight >= IMAGE_DIMEN)) {
										venue.put("photo_url", img.has(URL) ? img.getString(URL) : "");
									}
								}
							}
						}
						break;
					}
				}				
			}

			resetJSONForHereNow(venue);
			// Get herenow details if user signed in
			if (!TextUtils.isEmpty(mAccessToken) && venue.has(HERENOW)) {
				JSONObject hereNowJSON = venue.getJSONObject(HERENOW);
				int nPeopleCount = hereNowJSON.getInt(COUNT);
				venue.put("num_herenow_people", nPeopleCount);
				if (0 < nPeopleCount) {
					JSONArray hereNowGroupsArray = hereNowJSON.getJSONArray(GROUPS);
					String friendsIDs = "";
					String peopleIDs = "";
					JSONArray peopleArray = new JSONArray();
					for (int i = 0; i < hereNowGroupsArray.length(); i++) {
						JSONObject hereNowGroupsJSON = hereNowGroupsArray.getJSONObject(i);
						String groupType = hereNowGroupsJSON.getString(TYPE);
						// A "friends" group sets num_herenow_friends; every other group type
						// counts as other people. Without a friends group the count stays 0 from
						// the reset.
						if (0 == groupType.compareToIgnoreCase(FRIENDS)) {
							venue.put("num_herenow_friends", hereNowGroupsJSON.getInt(COUNT));
							friendsIDs += venueHerenowResponse(hereNowGroupsJSON, peopleArray);
						}
						else {
							peopleIDs += venueHerenowResponse(hereNowGroupsJSON, peopleArray);
						}
					}

					// Friends objects followed by other people
					if (!TextUtils.isEmpty(peopleIDs)) {
						// Add comma separator for the named ids
						if (!TextUtils.isEmpty(friendsIDs)) friendsIDs += ",";
						// The id string lists friends first, e.g. friends "f1" and others "p1,p2"
						// give "f1,p1,p2". peopleArray instead keeps the order of the groups in
						// the response.
						friendsIDs += peopleIDs;
					}

					venue.put("herenow_people", friendsIDs);
					venue.put("nearbyherenow", peopleArray);
				}
				else {
					venue.put("herenow_people", "");
				}
			}
			
			return venue;
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			throw new FourSquareWebAPIException();
		}
	}

	/**
	 * Adds person_id, name and pic_url to each user object in place and appends it to the shared
	 * peopleArray. Returns that group's ids joined by commas, or "" for an empty group. Each item
	 * must have a user with an id.
	 */
	private static String venueHerenowResponse(JSONObject hereNowGroupsJSON, JSONArray peopleArray) throws FourSquareWebAPIException {
		try {
			String herenowPeopleIds = "";
			// Extract each user
			JSONArray checkinsArray = hereNowGroupsJSON.getJSONArray(ITEMS);
			for (int j = 0; j < checkinsArray.length(); j++) {
				JSONObject itemsElement = checkinsArray.getJSONObject(j);
				JSONObject herenowUser = itemsElement.getJSONObject(USER);
				herenowUser.put("person_id", herenowUser.getString(ID));
				// form comma separated list of people ids
				herenowPeopleIds += herenowUser.getString(ID) +",";	
				String firstName = herenowUser.has(FIRSTNAME) ? herenowUser.getString(FIRSTNAME) : "";
				String lastName = herenowUser.has(LASTNAME) ? (" " + herenowUser.getString(LASTNAME)) : "";
				// "First" and " Last" give "First Last"; a missing first name gives " Last", which
				// is trimmed to "Last".
				herenowUser.put("name", (firstName+lastName).trim());
				herenowUser.put("pic_url", herenowUser.has(PHOTO) ? herenowUser.getString(PHOTO) : "");
				peopleArray.put(herenowUser);
			}
			
			// remove the trailing , 
			int idx = herenowPeopleIds.lastIndexOf(",");
			if (idx != -1) {
				herenowPeopleIds = herenowPeopleIds.substring(0, idx); // remove last comma
			}

			return herenowPeopleIds;
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			throw new FourSquareWebAPIException();
		}
	}
	
	/**
	 * @param herenow
	 * @throws JSONException
	 */
	private static void resetJSONForHereNow(JSONObject herenow) throws JSONException {
		// Default here-now values, so every row has these keys whether or not the user is signed
		// in.
		herenow.put("herenow_people", "");
		herenow.put("num_herenow_people", 0);
		herenow.put("num_herenow_friends", 0);
	}
	
	/**
	 * Accessor to a cursor onto the here now people of a venue details cursor row.
	 * 
	 * @param rowData - cursor onto the venue details data
	 * @return Cursor to the nearby herenow, null if none
	 */
	public static JSONCursor getHereNowCursor(Cursor rowData) {
		return  getBundledCursorData(rowData, "nearbyherenow");	
	}
	
	/**
	 * Accessor to a cursor onto the specials of a venue cursor row.
	 * 
	 * @param rowData - cursor onto the venue data
	 * @return Cursor to the specials data, null if none
	 */
	public static JSONCursor getSpecialsCursor(Cursor rowData) {
		return  getBundledCursorData(rowData, "nearbyspecials");
	}

	//private JSON extraction method
	private static JSONCursor getBundledCursorData(Cursor rowData, String getKey) {
		// This reads the cursor's current row, so rowData must already be positioned. Any Cursor
		// that is not a JSONCursor yields null.
		JSONObject jsonData;
		JSONCursor dataCursor = null;
		try {
			if (JSONCursor.class.isInstance(rowData)) {
				// Set the resulting cursor based on the incoming JSON
				jsonData = ((JSONCursor)rowData).getCurrentRow();
				dataCursor = new JSONCursor(jsonData.optJSONArray(getKey));
			} 
		} catch (JSONException e) {
			return null;
		}

		return dataCursor;
	}

	/**
	 * Call to 'add check in' Webs API with the venue identifier.  
	 * The <object>FourSquareWebAPI.setToken</object> value <b>must</b> be set prior to making 
	 * this call, otherwise null is returned.
	 * 
	 * @param venueId - venue identifier
	 * @param shout - optional message of the check in
	 * @param broadcast - who to broadcast the check in to
	 * @return the id of the check in
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws FourSquareWebAPIException
	 * @throws NullPointerException 
	 */
	public static String performVenueCheckin(String venueId, 
							   String shout,
							   String broadcast) 
						throws MalformedURLException, IOException, FourSquareWebAPIException, NullPointerException {
		
		// When signed out this returns null without a request. broadcast is always put, shout only
		// when non-empty. As a POST, openUrl also adds method=POST to the body.
		String checkinId = null;

		if (!TextUtils.isEmpty(mAccessToken)) {
			Bundle params = new Bundle();

			params.putString(OAUTH_TOKEN, mAccessToken);
			params.putString(VENUE_ID, venueId);
			params.putString(BROADCAST, broadcast);
			if (!TextUtils.isEmpty(shout))
				params.putString(SHOUT, shout);

			String response = openUrl(FS_URL + FS_CHECKIN_ADD_URL, HTTP_VERB_POST, params);

			if (TextUtils.isEmpty(response)) 
				throw new NullPointerException();

			try {
				JSONObject jsonResponse = new JSONObject(response);

				// extract the response
				verifyResponse(jsonResponse);

				if (null != jsonResponse) {
					// within response is the Foursquare id of the checkin we just
					// performed. 
					JSONObject checkGroupResponse =  jsonResponse.optJSONObject(RESPONSE); 
					JSONObject checkGroup = checkGroupResponse.getJSONObject(FOURSQUARE_RESP_CHECKIN);
					if (null != checkGroup) {
						checkinId = checkGroup.getString(ID);
					}
				}

			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
				throw new FourSquareWebAPIException();
			}

			return checkinId;
		}

		return checkinId;
	}

	/**
	 * Call to 'mark todo' Webs API with the venue identifier and an optional todo text.
	 * The <object>FourSquareWebAPI.setToken</object> value <b>must</b> be set prior to making 
	 * this call, otherwise null is returned.
	 * 
	 * @param venueId - venue identifier
	 * @param notes - string identifying the todo notes
	 * @return the id of the todo
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws FourSquareWebAPIException 
	 * @throws NullPointerException 
	 */
	public static String performVenueTodo(String venueId, String notes) throws MalformedURLException, IOException, FourSquareWebAPIException, NullPointerException {
		
		String todoId = null;
		
		if (!TextUtils.isEmpty(mAccessToken)) {
			Bundle params = new Bundle();
			
			params.putString(OAUTH_TOKEN, mAccessToken);
			// put optional text 
			if (!TextUtils.isEmpty(notes))
				params.putString(TEXT, notes);
			
			// The url is FS_URL + "venues/<venueId>/marktodo". With no token this returns null
			// without a request.
			String response = openUrl(FS_URL + FS_VENUE_DETAIL_URL + venueId + FS_SLASH + FS_TODO_URL, HTTP_VERB_POST, params);
			
			if (TextUtils.isEmpty(response))
				throw new NullPointerException();

			try {
				JSONObject jsonResponse = new JSONObject(response);

				// extract the response
				verifyResponse(jsonResponse);

				if (null != jsonResponse) {
					// Within response is the ID of the todo item we just
					// created.
					JSONObject todoGroupResponse =  jsonResponse.optJSONObject(RESPONSE); 
					JSONObject todoGroup = todoGroupResponse.getJSONObject(FOURSQUARE_RESP_TODO);
					if (null != todoGroup) {
						todoId = todoGroup.getString(ID);
					}
				}

			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
				throw new FourSquareWebAPIException();
			}
		}
		
		return todoId;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS
	
	// ------------------------------------------------------------------------------------------------------------------------------------
    // opens the url given as a string
    // ------------------------------------------------------------------------------------------------------------------------------------
    // NOTE: If posting, parameters must all be as 'key' - 'value' pairs
	private static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException, FourSquareWebAPIException {
    	
        String strResponse = null;

        String baseUrl = url;
        // GET parameters go in the query string; any other verb sends them in the body further
        // down.
        if (method.equals(HTTP_VERB_GET)) {
            baseUrl += ("?" + paramsToUrl(params));
        }

        // This sets a process-wide system property, so it affects every HttpURLConnection the app
        // opens afterwards, not just this one. It is set before openConnection so this request is
        // already covered.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
        conn.setConnectTimeout(REQUEST_TIMEOUT);
        conn.setReadTimeout(READ_REQ_TIMEOUT);
        conn.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent") + " FacebookAndroidSDK");
        
        try {
        if (!method.equals(HTTP_VERB_GET)) {
            // This writes "method" into the caller's Bundle, so it goes out as a body parameter
            // and stays in that Bundle afterwards. It must run before paramsToUrl below or it
            // would not be encoded.
            params.putString("method", method);
            // setRequestMethod and setDoOutput must come before getOutputStream, because opening
            // the stream connects and these can no longer be changed.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // 'key' and 'value' pairs are sent URL encoded
            byte[] sentDataRaw = paramsToUrl(params).getBytes("UTF-8");
            // An IOException while connecting or writing here propagates to the caller after
            // the finally below disconnects.
            OutputStream out = conn.getOutputStream();
            try {
                out.write(sentDataRaw);   // the parameters
            } finally {
                out.close();
            }
        }

            try {
                // Try to read all the output. On FNFE the error stream is read instead
                strResponse = readToString(conn.getInputStream());
            } catch (IOException e) {

            	// the exception message may hold the request url with its credentials
            	Log.d(TAG, "openUrl: " + e.getClass().getSimpleName());

            	// the server answered with an error, read the error response
            	if (e instanceof FileNotFoundException) {
            		// An error status such as 400 or 404 surfaces as a FileNotFoundException from
            		// getInputStream. The error body still holds the JSON envelope with meta, so
            		// it is returned and the caller's verifyResponse turns it into a
            		// FourSquareWebAPIException. The finally block still disconnects after this
            		// return.
            		strResponse = readToString(conn.getErrorStream());
            		return strResponse;
            	}
            	// if the response code is IOException, read the response code
            	else if (e instanceof IOException) {						
            		// For any other read failure, only a 401 becomes an exception. For other codes
            		// strResponse stays null, and the caller's isEmpty check then throws
            		// NullPointerException.
            		int responseCode = conn.getResponseCode();
            		Log.d(TAG, "openUrl: responseCode = " + responseCode);

            		// Unable to authorize Foursquare user for current operation
            		if (FOURSQUARE_AUTHERROR_CODE == responseCode) {
            			throw (new FourSquareWebAPIException(FOURSQUARE_AUTHERROR_CODE, null, null));
            		}
            	}
            }
        } finally {
            conn.disconnect();
        }

        return strResponse;
    }
	
    // converts an InputStream (response) to a String
    private static String readToString(InputStream in) throws IOException {
        // A null stream becomes "", which callers treat as an empty response and answer with
        // NullPointerException.
        if (in == null) {
            return "";
        }

        // read the data
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, so a multi-line body is joined onto one line; JSON is
        // unaffected because its strings cannot hold raw line breaks. 1000 is the buffer size in
        // chars.
        BufferedReader r = new BufferedReader(new InputStreamReader(in),1000);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }
    
    // converts params key/value pairs to a query string
    private static String paramsToUrl(Bundle parameters) throws UnsupportedEncodingException {
        // A null Bundle gives an empty string, so a GET url ends in a bare "?".
        if (parameters == null) {
            return "";
        } else {

            StringBuilder sb = new StringBuilder();
            boolean first = true;
            // Pairs follow the Bundle's key set order, not insertion order. For example, ll
            // "40.7,-74.0" and limit "10" encode as "ll=40.7%2C-74.0&limit=10" in some order.
            for (String key : parameters.keySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }

                String value = parameters.getString(key);
                sb.append(key + "=" + (value == null ? value : URLEncoder.encode(value, "UTF-8")));
            }

            return sb.toString();
        }
    }
    
	private static final int IMAGE_DIMEN = 300;	
	
	private static final double MAP_WIDTH_RATIO = 0.99;
	private static final double MAP_HEIGHT_RATIO = 0.53;  

	/**
	 * The map size is a fraction of the screen, e.g. 480x800 pixels gives (int)475.2 by
	 * (int)424.0, which is "475x424".
	 */
	private static String getMapDimension(Context context)	{
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return (((int)(metrics.widthPixels*(MAP_WIDTH_RATIO)))+"x"+((int)(metrics.heightPixels*(MAP_HEIGHT_RATIO))));
	}
	
	private static final int ZOOM_DEFAULT = 16;
	
	private static final int ZOOM_MEDIUM_DENSITY = 16;
	
	private static final int ZOOM_HIGH_DENSITY = 17;
	
	/**
	 * Only high density gets zoom 17; low, medium, tv and any other density use 16.
	 */
	private static int getMapZoom(Context context)	{
		int zoom = ZOOM_DEFAULT;
		int densityDPI = context.getResources().getDisplayMetrics().densityDpi;
		switch(densityDPI)	{
			case DisplayMetrics.DENSITY_LOW:
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				zoom = ZOOM_MEDIUM_DENSITY;
				break;
			case DisplayMetrics.DENSITY_TV:
				break;
			case DisplayMetrics.DENSITY_HIGH:
				zoom = ZOOM_HIGH_DENSITY;
				break;
		}
		return zoom;
	}
}
