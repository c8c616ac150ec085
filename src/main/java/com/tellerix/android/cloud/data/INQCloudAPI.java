/*
 * Client for a REST cloud service. Each public static method builds a URL from the v1 or v2 base
 * plus endpoint constants, may add a JSON body, and sends the request through openUrlWithRetry and
 * openUrl. It then checks the reply's meta.code with verifyResponse before reading the sibling
 * "response" object. Calls have a required order: initProperties loads the API key and secret that
 * sign every request, and getToken trades one or more network OAuth bundles for the cloud token
 * kept in the shared static sINQCloudToken. Every other request needs that token to be set. Read
 * methods reshape the returned JSON arrays in place, renaming fields and filling defaults, and
 * then wrap them in a JSONCursor.
 */
package com.tellerix.android.cloud.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.tellerix.android.facebook.util.JSONCursor;
import com.tellerix.android.social.data.INQSocialContract;
import com.tellerix.android.social.lib.SocialContact;
import com.tellerix.android.social.utils.MapUtils;
import com.tellerix.android.util.TimeUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standalone INQ Cloud SDK Implementation.
 * 
 */
public class INQCloudAPI {

	private static final String TAG = INQCloudAPI.class.getSimpleName();

	/****************************************************************************
	 * 
	 * API pre-initializations
	 * 
	 ****************************************************************************/

	public static final int INQCLOUD_UNKNOWN_CODE = 0;
	/**
	 * The only meta.code that verifyResponse accepts; any other code makes it throw
	 * INQCloudAPIException. registerEventV2 returns this value on success.
	 */
	public static final int INQCLOUD_SUCCESS_CODE = 200;

	/**
	 * openUrl turns only this HTTP status into an INQCloudAPIException, and only when reading the
	 * response fails with an IOException other than FileNotFoundException. That exception carries
	 * null errorCode and errorMessage.
	 */
	public static final int INQCLOUD_AUTHERROR_CODE = 401;

	/****************************************************************************
	 * 
	 * OAuth requests related constants
	 * 
	 ****************************************************************************/
	private static final String OAUTH_REQUEST_PREFIX = "oauth2 ";
	/**
	 * Builds one bundle's header part when it has no secret: network and token joined by a space,
	 * for example "facebook abc".
	 */
	private static final String OAUTH_NETWORKTOKEN_FORMAT = "%s %s";
	/**
	 * Used when a secret is present, for example "twitter abc xyz". Each bundle's part is appended
	 * after the "oauth2 " prefix.
	 */
	private static final String OAUTH_NETWORKTOKENSECRET_FORMAT = "%s %s %s";

	public static final String SPACE_DELIMITER = " ";

	/**
	 * These network names serve as bundle networks and as keys of NETWORK_INQCLOUD_SNSOURCE, which
	 * translates the source strings the cloud returns in venues and posts.
	 */
	public static final String TOKEN_TYPE_FOURSQUARE = "foursquare";
	public static final String TOKEN_TYPE_FACEBOOK = "facebook";
	public static final String TOKEN_TYPE_TWITTER = "twitter";

	/**
	 * The network name under which the stored cloud token itself is sent. getINQCloudOAuth uses
	 * it, and so does the bundle that updateSocialIdentifications puts first.
	 */
	public static final String TOKEN_TYPE_INQCLOUD = "inqcloud";

	// OAuth token holder
	private static String sINQCloudToken;

	/**
	 * Holds one network's OAuth credentials and renders them as one space-separated part of the
	 * Authentication header. getToken and updateSocialIdentifications concatenate several bundles
	 * into one header.
	 */
	public static class INQCloudOAuthBundle {
		private String mNetwork;
		private String mToken;
		private String mSecret;

		/**
		 * Stores the values as given and checks nothing, so an empty network or token only fails
		 * later, when getOAuthHeader is called.
		 */
		public INQCloudOAuthBundle(String network, String token, String secret) {
		    mNetwork = network;
		    mToken = token;
		    mSecret = secret;
		}
		
		/**
		 * Network and token are required; a null or empty value throws INQCloudTokenException. The
		 * secret is optional and only chooses between the two-part and three-part formats.
		 */
		public String getOAuthHeader() throws INQCloudTokenException {
			if (TextUtils.isEmpty(mNetwork)) {
				throw new INQCloudTokenException("No network defined, cannot create OAuth header");
			}
			if (TextUtils.isEmpty(mToken)) {
				throw new INQCloudTokenException("No token defined for " + mNetwork + ", cannot create OAuth header");
			}
			// If there is no secret, only send the token and network keys
			return (TextUtils.isEmpty(mSecret) ? String.format(OAUTH_NETWORKTOKEN_FORMAT, mNetwork, mToken) : String.format(
					OAUTH_NETWORKTOKENSECRET_FORMAT, mNetwork, mToken,
					mSecret));
		}
	}

	/**
	 * Header names that openUrl sends: the JSON content type on POSTs, the OAuth string and the
	 * API key.
	 */
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_AUTHENTICATION = "Authentication";
	private static final String HEADER_API_KEY = "X-API-Key";

	/**
	 * The timestamp header carries the same string that createSignature hashes, so the timestamp
	 * and signature always belong to the same request.
	 */
	private static final String HEADER_API_TIMESTAMP = "X-API-Timestamp";
	private static final String HEADER_API_SIGNATURE = "X-API-Signature";

	private static final String GEOMETRY = "geometry";
	private static final String PICTURE = "picture";
	private static final String ADDRESS = "address";
	private static final String POINT = "point";
	private static final String VENUE = "venue";

	private static final String FRIENDS = "friends";
	private static final String USER_LOCATION = "userLocation";
	private static final String DISTANCE_FROM_OWNER_IN_METRES = "distanceFromOwnerInMetres";
	private static final String CHECKIN = "checkin";

	private static final String MESSAGE = "message";

	private static final String NUMBEROFCHECKINSATLOCATION = "numberOfCheckinsAtLocation";

	public static final String POSTS_TYPE_POST = "POST";
	public static final String POSTS_TYPE_STATUS = "STATUS";
	public static final String POSTS_TYPE_PHOTO = "PHOTO";
	public static final String POSTS_TYPE_MUSIC = "MUSIC";
	public static final String POSTS_TYPE_LINK = "LINK";
	public static final String POSTS_TYPE_ALBUM = "ALBUM";
	public static final String POSTS_TYPE_CHECKIN = "CHECKIN";
	public static final String POSTS_TYPE_NOTE = "NOTE";
	public static final String POSTS_TYPE_SWF = "SWF";
	public static final String POSTS_TYPE_VIDEO = "VIDEO";

	private static final String PLACES = "places";
	private static final String MOTION = "motion";
	private static final String SPEED = "speedInMetresPerSecond";
	private static final String BEARING = "bearing";
	private static final String POSTS = "posts";
	private static final String PHOTOS = "photos";
	private static final String IMAGES = "images";
	private static final String HASLIKED = "hasLiked";
	private static final String LIKECOUNT = "likeCount";
	private static final String COMMENTCOUNT = "commentCount";
	private static final String TAGGEDCOUNT = "taggedCount";
	private static final String CREATEDTIME = "createdTime";
	private static final String LASTMODIFIEDTIME = "lastModifiedTime";

	public static final String EVENT_TYPE_CALL = "call";
	public static final String EVENT_TYPE_ENTER_CALL_LOG = "enter-call-log";
	public static final String EVENT_TYPE_SMS_START = "SMS-Start";
	public static final String EVENT_TYPE_SMS_STOP = "SMS-Stop";

	private static final String SOCIAL_IDENTITIES = "socialIdentities";
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";

	private static final String SOURCE_TOKEN = "sourceToken";
	private static final String SOURCE_NAME = "sourceName";

	private static final String DIRECTORY_ID = "directoryId";
	private static final String DIRECTORY_IDS = "directoryIds";
	private static final String TIMESTAMP = "timestamp";
	private static final String TYPE = "type";
	private static final String SOURCELIST = "sourceList";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	/**
	 * Target thumbnail size in pixels for picking among a photo's images in
	 * convertToSocialContentValues. The width applies to landscape or square images, the height to
	 * portrait ones.
	 */
	private static final int INQMMS_SNIPPET_WIDTH = 350;
	private static final int INQMMS_SNIPPET_HEIGHT = 180;
	private static final String NAME = "name";
	private static final String LONGITUDE = "longitude";
	private static final String EVENTS = "events";
	private static final String ID = "id";
	private static final String SOURCE = "source";
	private static final String DESCRIPTION = "description";
	private static final String FROM = "from";
	private static final String LATITUDE = "latitude";
	private static final String CODE = "code";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String ERROR_CODE = "errorCode";
	private static final String RESPONSE = "response";
	private static final String TOKEN = "token";

	private static final String LOCATION = "location";
	private static final String ACCURACY = "uncertaintyInMetres";
	private static final String ALTITUDE = "heightInMetres";
	private static final String META = "meta";
	private static final String SOCIAL_KEY = "socialKey";
	private static final String EXTERNAL_ID = "externalId";
	private static final String INQCLOUD_ASPECT_UPDATESOCIALIDENTIFICATIONS = "updateSocialIdentifications";
	private static final String INQCLOUD_USERS_ASPECT_SELF = "self/";
	private static final String INQCLOUD_USERS_ASPECT_LOCATION = "location";
	private static final String INQCLOUD_USERS_ASPECT_FRIENDS_NEARBY = "friends/nearby";
	private static final String INQCLOUD_USERS_ASPECT_UPDATETOKEN = "updateToken";
	private static final String INQCLOUD_USERS_ASPECT_EVENTS = "events/";
	private static final String INQCLOUD_USERS_ASPECT_TOKEN = "token";
	private static final String INQCLOUD_ENDPOINT_USERS = "users/";
	private static final String INQCLOUD_ENDPOINT_DEVICES = "devices/";
	private static final String INQCLOUD_ENDPOINT_PLACES = "places";
	private static final String INQCLOUD_ENDPOINT_NOTIFICATIONS = "notifications/";
	/**
	 * Asset file read by initProperties in java.util.Properties format; the two keys below name
	 * the API key and the secret inside it.
	 */
	private static final String INQCLOUD_PROPERTIES_FILE = "inqcloud_properties.txt";
	private static final String INQCLOUD_API_KEY = "cloud_key";
	private static final String INQCLOUD_API_SECRET = "cloud_secret";
	private static final String DEVICE = "device";

	// API key and secret values read from the properties asset
	private static String sCloudApiKey;
	/**
	 * Both fields stay null until initProperties loads them. createSignature concatenates the
	 * secret as it is, so with no secret loaded the hashed text ends in "null".
	 */
	private static String sCloudApiSecret;

	/**
	 * Timeouts in milliseconds: 5 s to connect and 60 s to read. A SocketTimeoutException from
	 * either can trigger the single retry in openUrlWithRetry.
	 */
	private static final int REQUEST_TIMEOUT = 5000;
	private static final int READ_REQ_TIMEOUT = 60000;

	public static final String HTTP_VERB_GET = "GET";
	public static final String HTTP_VERB_POST = "POST";

	/**
	 * The base URLs are not final, so initProperties can replace them from the asset by
	 * case-insensitive field name, for example with a key inqcloudv1_url. Only registerEventV2
	 * uses the v2 base.
	 */
	private static String INQCLOUDV1_URL = "https://trial.cloud-api.example/api/v1/";
	private static String INQCLOUDV2_URL = "https://trial.cloud-api.example/api/v2/";
	/**
	 * Gates stack traces and some debug logs; several Log.d calls in the request methods run
	 * regardless of it.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Synchronized together with the getter, so callers of these two see the latest token. openUrl
	 * and getINQCloudOAuth read sINQCloudToken directly.
	 */
	public static synchronized void setINQCloudToken(String inqcloudToken) {
		sINQCloudToken = inqcloudToken;
	}

	/**
	 * Every public request method except getToken checks this for null before doing any work.
	 */
	public static synchronized String getINQCloudToken() {
		return sINQCloudToken;
	}

	/**
	 * Maps a network name such as facebook to the source name written into the "network" and
	 * "social_source" columns. A name missing from the map yields null, and org.json's put with a
	 * null value removes the key instead of storing it.
	 */
	private static final Map<String, String> NETWORK_INQCLOUD_SNSOURCE = new HashMap<String, String>();

	static {
		NETWORK_INQCLOUD_SNSOURCE.put(INQCloudAPI.TOKEN_TYPE_FACEBOOK,
				"com.tellerix.android.facebook");
		NETWORK_INQCLOUD_SNSOURCE.put(INQCloudAPI.TOKEN_TYPE_FOURSQUARE,
				"com.tellerix.social.foursquare");
		NETWORK_INQCLOUD_SNSOURCE.put(INQCloudAPI.TOKEN_TYPE_TWITTER,
				"com.tellerix.social.twitter");
	}

	// Overrides static fields with values from the properties asset, matched by field name
	public static synchronized void initProperties(Context context) {
		// A missing or unreadable asset is logged and the method returns early, leaving the key,
		// the secret and every overridable field unchanged.
		AssetManager assetManager = context.getAssets();
		Properties inqVariableProperties = new Properties();
		try {
			InputStream inputStream = assetManager
					.open(INQCLOUD_PROPERTIES_FILE);
			try {
				inqVariableProperties.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			return;
		}
		// Key and secret are read under their asset names. The reflection loop below then also
		// tries every property key, these two included, as a field name.
		sCloudApiKey = inqVariableProperties.getProperty(INQCLOUD_API_KEY);
		sCloudApiSecret = inqVariableProperties.getProperty(INQCLOUD_API_SECRET);
		// Field.set receives the Class object as its target; for static fields that target
		// argument is ignored.
		Class<?> iNQCloudAPIClass = INQCloudAPI.class;
		List<Field> fieldList = Arrays.asList(iNQCloudAPIClass
				.getDeclaredFields());
		Set<String> keySet = inqVariableProperties.stringPropertyNames();
		String value = null;

		// Each property is compared with every declared field, ignoring case, and the field's type
		// picks the conversion. For example, "true" becomes a Boolean, "5000" becomes an Integer,
		// and anything else is stored as the trimmed String.
		for (String key : keySet) {
			value = inqVariableProperties.getProperty(key);
			value = value.trim();
			if (value == null) {
				continue;
			}
			for (Field nextField : fieldList) {
				if (nextField.getName().equalsIgnoreCase(key)) {
					try {
						if (nextField.getType() == boolean.class
								|| nextField.getType() == Boolean.class) {
							nextField.set(iNQCloudAPIClass,
									Boolean.valueOf(value));
						} else if (nextField.getType() == int.class
								|| nextField.getType() == Integer.class) {
							nextField.set(iNQCloudAPIClass,
									Integer.valueOf(value));
						} else if (nextField.getType() == long.class
								|| nextField.getType() == Long.class) {
							nextField.set(iNQCloudAPIClass,
									Long.valueOf(value));
						} else {
							// String fields, including the base URLs, the key, the secret and the
							// token, take the trimmed text as it is.
							nextField.set(iNQCloudAPIClass, value);
						}
					} catch (IllegalArgumentException e) {
						if (DEBUG) {
							e.printStackTrace();
							Log.e(TAG, "Unable to set field '"
									+ nextField.getName()
									+ "' due to type mismatch.");
						}
					} catch (IllegalAccessException e) {
						// Setting a final static field, such as the timeouts or header names, ends
						// up in this branch. In practice only non-final statics, such as the base
						// URLs, key, secret, token and DEBUG, can be changed from the asset.
						if (DEBUG) {
							e.printStackTrace();
							Log.e(TAG, "Unable to set field '"
									+ nextField.getName()
									+ "' due to access violation.");
						}
					}
				}
			}
		}
	}

	/**
	 * Requires a top-level "meta" object with an integer "code", and throws JSONException if
	 * either is missing. Returns 200 on a match; otherwise throws INQCloudAPIException with the
	 * code plus meta's errorCode and errorMessage. If either of those strings is missing, the
	 * JSONException from getString escapes instead.
	 */
	private static int verifyResponse(JSONObject jsonResponse)
			throws JSONException, INQCloudAPIException {
		JSONObject metaObject = jsonResponse.getJSONObject("meta");
		int code = metaObject.getInt("code");
		if (INQCLOUD_SUCCESS_CODE != code) {
			throw new INQCloudAPIException(code,
					metaObject.getString("errorCode"),
					metaObject.getString("errorMessage"));
		}
		return code;
	}

	/**
	 * token
	 * 
	 * Request a new token.
	 * 
	 * <p>
	 * "/users/token"
	 * </p>
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static String getToken(List<INQCloudOAuthBundle> bundleList)
			throws INQCloudAPIException, INQCloudTokenException, IOException,
			JSONException {
		// A null or empty list fails before any network work, because at least one bundle is
		// needed to build the header.
		if (bundleList == null || bundleList.size() == 0) {
			throw new INQCloudTokenException(
					"No network-token sets provided, unable to retrieve INQ Cloud token");
		}

		try {
			String url = INQCLOUDV1_URL + INQCLOUD_ENDPOINT_USERS
					+ INQCLOUD_USERS_ASPECT_TOKEN;
			// The header starts with the prefix and gains one part per bundle, each followed by a
			// space. For a facebook bundle with token a and a twitter bundle with token b and
			// secret c, it becomes "oauth2 facebook a twitter b c " with a trailing space.
			String oauth = OAUTH_REQUEST_PREFIX;
			for (INQCloudOAuthBundle oauthToken : bundleList) {
				oauth += oauthToken.getOAuthHeader() + " ";
			}
			Log.d(TAG, "oauth header built for " + bundleList.size() + " network(s)");
			// Passing the explicit oauth string means openUrl does not require a stored token
			// here; this is the call that first obtains one.
			String result = openUrlWithRetry(url, HTTP_VERB_GET, null, null,
					oauth);
			if (DEBUG) {
				Log.d(TAG, "response from server for getToken received");
			}
			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);
			JSONObject response = jsonResponse.getJSONObject("response");
			// The token is read from response.token, and a missing field throws JSONException. The
			// stored token is therefore replaced only after a successful, well-formed reply.
			String inqcloudToken = response.getString("token");
			// set the token globally
			setINQCloudToken(inqcloudToken);
			return inqcloudToken;

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			// Each catch branch logs and rethrows the same exception, so callers see its original
			// type. INQCloudAPIException and INQCloudTokenException pass through without being
			// logged.
			throw e;
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * updateSocialIdentifications
	 * 
	 * Update INQ Cloud with social identifications.
	 * 
	 * <p>
	 * "/users/self/updateSocialIdentifications"
	 * </p>
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static void updateSocialIdentifications(
			List<INQCloudOAuthBundle> bundleList)
			throws INQCloudAPIException, INQCloudTokenException, IOException,
			JSONException {

		if (bundleList == null || bundleList.size() == 0) {
			throw new INQCloudTokenException(
					"No network-token sets provided, unable to retrieve INQ Cloud token");
		}

		// Besides the network bundles, this call needs the stored token, which it sends as the
		// first bundle of the header.
		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		try {
			INQCloudOAuthBundle oauthBundle = new INQCloudOAuthBundle(
					INQCloudAPI.TOKEN_TYPE_INQCLOUD, getINQCloudToken(), null);
			// This changes the caller's list: the inqcloud bundle is inserted at index 0 so it
			// leads the header, and it stays in the list afterwards. A fixed-size or unmodifiable
			// list throws UnsupportedOperationException here.
			bundleList.add(0, oauthBundle);
			String url = INQCLOUDV1_URL + INQCLOUD_ENDPOINT_USERS
					+ INQCLOUD_USERS_ASPECT_SELF
					+ INQCLOUD_ASPECT_UPDATESOCIALIDENTIFICATIONS;
			String oauth = OAUTH_REQUEST_PREFIX;
			for (INQCloudOAuthBundle oauthToken : bundleList) {
				oauth += oauthToken.getOAuthHeader() + " ";
			}
			Log.d(TAG, "oauth header built for " + bundleList.size() + " network(s)");
			// Sends a GET with the combined header. Only the meta part of the reply is checked;
			// nothing is read from "response".
			String result = openUrlWithRetry(url, HTTP_VERB_GET, null, null,
					oauth);
			if (DEBUG) {
				Log.d(TAG,
						"response from server for updateSocialIdentifications: "
								+ result);
			}
			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * updateToken
	 * 
	 * Update INQ Cloud with token according to source name.
	 * 
	 * <p>
	 * "/users/updateToken"
	 * </p>
	 * 
	 * @param source
	 * @param token
	 */
	public static void updateToken(String source, String token)
			throws INQCloudAPIException, INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		try {
			String url = INQCLOUDV1_URL + INQCLOUD_ENDPOINT_USERS
					+ INQCLOUD_USERS_ASPECT_UPDATETOKEN;
			// The body is {"sourceName": source, "sourceToken": token}. A null value for either
			// makes org.json drop that key from the payload.
			JSONObject payloadObj = new JSONObject();
			payloadObj.put(SOURCE_NAME, source);
			payloadObj.put(SOURCE_TOKEN, token);
			// No explicit oauth string is passed, so openUrl builds the header from the stored
			// token.
			String result = openUrlWithRetry(url, HTTP_VERB_POST, null,
					payloadObj.toString(), null);
			if (DEBUG) {
				Log.d(TAG, "response from server for updateToken: " + result);
			}
			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

		} catch (MalformedURLException e) {
			// Transport and JSON failures are only logged, and the method returns normally after
			// them. A non-200 meta code still reaches the caller as INQCloudAPIException, because
			// no catch here handles it.
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Set the INQCloud device ID for Push Notifications
	 * 
	 * @param appId google cloud messaging id token for subscribing to push
	 * notifications
	 */
	public static void setPushNotificationAppId(String appId)
			throws INQCloudAPIException, INQCloudTokenException, IOException,
			JSONException {
		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}
		try {
			// Posts to devices/self/ under the v1 base with the body {"device": {"token": appId,
			// "gcmToken": "true"}}.
			String url = INQCLOUDV1_URL + INQCLOUD_ENDPOINT_DEVICES
					+ INQCLOUD_USERS_ASPECT_SELF;
			JSONObject payloadObj = new JSONObject();
			JSONObject deviceToken = new JSONObject();
			deviceToken.put(TOKEN, appId);
			payloadObj.put(DEVICE, deviceToken);
			// This key still lands in the payload although it is added after the put, because
			// payloadObj holds a reference to the same deviceToken object.
			deviceToken.put("gcmToken", "true");
			String result = openUrlWithRetry(url, HTTP_VERB_POST, null,
					payloadObj.toString(), null);
			if (DEBUG) {
				Log.d(TAG, "response from server for setPushNotification: "
						+ result);
			}
			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * setLocation
	 * 
	 * Update INQ Cloud with current user location.
	 * 
	 * <p>
	 * "/users/self/location"
	 * </p>
	 * 
	 * @param location
	 * 
	 * @throws INQCloudTokenException
	 */
	public static void setLocation(Location location)
			throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}
		// Only the token check can reach the caller. Every later failure, including a non-200
		// code, is caught and logged, and the method returns normally.
		try {

			JSONObject payloadObj = new JSONObject();

			// Latitude and longitude are sent as strings produced by String.valueOf, and altitude
			// as a JSON number. getLocation reads them back the same way.
			payloadObj.put(LATITUDE, String.valueOf(location.getLatitude()));
			payloadObj.put(LONGITUDE, String.valueOf(location.getLongitude()));
			payloadObj.put(ALTITUDE, location.getAltitude());

			// The fix time, in epoch milliseconds, is formatted as an ISO date-time string by
			// TimeUtil before sending.
			payloadObj.put(TIMESTAMP,
					TimeUtil.getISODateTimeFormat(location.getTime()));

			// fixed motion values are sent
			JSONObject motionObj = new JSONObject();
			motionObj.put(BEARING, 13.2);
			motionObj.put(SPEED, 4.3);
			payloadObj.put(MOTION, motionObj);

			Log.d(TAG, "setLocation payload: " + payloadObj);
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_ENDPOINT_USERS + INQCLOUD_USERS_ASPECT_SELF
					+ INQCLOUD_USERS_ASPECT_LOCATION, HTTP_VERB_POST, null,
					payloadObj.toString(), null);
			Log.d(TAG, "setLocation got response from server: " + result);
			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getLocation
	 * 
	 * Retrieve location from INQ Cloud.
	 * 
	 * <p>
	 * "/users/self/location"
	 * </p>
	 * 
	 * @throws INQCloudTokenException
	 * 
	 * @return location
	 */
	public static Location getLocation() throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		// Stays null unless the reply holds a non-empty userLocation object, so callers cannot
		// tell "no stored location" from "request failed" by the return value.
		Location loc = null;
		try {
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_ENDPOINT_USERS + INQCLOUD_USERS_ASPECT_SELF
					+ INQCLOUD_USERS_ASPECT_LOCATION, HTTP_VERB_GET, null,
					null, null);
			Log.d(TAG, "getLocation response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

			JSONObject response = jsonResponse.getJSONObject(RESPONSE);
			JSONObject locationObj = response.getJSONObject(USER_LOCATION);

			Log.d(TAG, "Got location: " + locationObj);

			// An empty userLocation object means the server holds no location, and null is
			// returned.
			if (locationObj.length() > 0) {
				// create a location
				loc = new Location(LocationManager.NETWORK_PROVIDER);

				// parse the ISO string into ms
				String ts = locationObj.getString(TIMESTAMP);
				// TimeUtil turns the ISO string into local epoch milliseconds; a malformed string
				// throws ParseException, which is caught below.
				long timestamp = TimeUtil.ISODateTimeToLocalInMilli(ts);

				loc.setTime(timestamp);
				// Latitude and longitude are parsed from strings, matching how setLocation sends
				// them; altitude, accuracy, speed and bearing are read as JSON numbers.
				loc.setLatitude(Double.valueOf(locationObj.getString(LATITUDE)));
				loc.setLongitude(Double.valueOf(locationObj
						.getString(LONGITUDE)));
				loc.setAltitude(locationObj.getDouble(ALTITUDE));

				// uncertaintyInMetres is returned as a double
				double accuracy = (float) locationObj.getDouble(ACCURACY);
				loc.setAccuracy((float) accuracy);

				// getJSONObject throws JSONException when motion is absent. The catch below does
				// not reset loc, so a Location already filled with time, coordinates, altitude and
				// accuracy is still returned, just without speed and bearing.
				JSONObject inqCloudLocationMotion = locationObj
						.getJSONObject(MOTION);

				if (inqCloudLocationMotion != null) {
					// speed and bearing are returned as doubles
					double speed = inqCloudLocationMotion
							.getDouble(SPEED);
					double bearing = inqCloudLocationMotion.getDouble(BEARING);
					loc.setBearing((float) bearing);
					loc.setSpeed((float) speed);
				}

			}
		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (ParseException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return loc;
	}

	/**
	 * registerEventv2
	 * 
	 * Register contact-related events (eg: call, SMS, email) with INQ Cloud.
	 * 
	 * @throws INQCloudTokenException
	 * 
	 * @param eventType
	 * @param socialContacts
	 * @return the response code, or 0 on failure
	 */
	public static int registerEventV2(String eventType,
			HashMap<String, SocialContact> socialContacts)
			throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present. Please provide a valid INQ Cloud Token, before calling this method!");
		}

		try {
			JSONObject payloadObj = new JSONObject();

			// sourceList gets one object per entry of socialContacts, in HashMap iteration order.
			JSONArray directoryArray = new JSONArray();
			Iterator<String> socialContactIDs = socialContacts.keySet()
					.iterator();
			while (socialContactIDs.hasNext()) {
				String contactID = socialContactIDs.next();
				SocialContact theContact = socialContacts.get(contactID);
				JSONObject rawIDs = new JSONObject();
				Set<String> networkKeys = INQSocialContract.NETWORKS_ACCOUNTS
						.keySet();
				// For each network in NETWORKS_ACCOUNTS, the contact's ID array for the mapped
				// account type is looked up and its first element used. Both keys go into the same
				// object, so with IDs on several networks the last network visited in key-set
				// order remains. A contact with no IDs adds an empty object.
				for (String networkKey : networkKeys) {
					String[] rawID = theContact
							.getSocialNetworkID(INQSocialContract.NETWORKS_ACCOUNTS
									.get(networkKey));
					if (rawID != null) {
						rawIDs.put(SOURCE,
								INQSocialContract.NETWORK_INQCLOUD_ID
										.get(networkKey));
						rawIDs.put(ID, rawID[0]);
					}
				}
				directoryArray.put(rawIDs);
			}
			// A new SimpleDateFormat is created per call, so no shared formatter is involved. It
			// formats the current time in the device zone as yyyyMMdd'T'HHmmss followed by a
			// numeric offset such as +0000.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMdd'T'HHmmssZ", Locale.US);
			payloadObj.put(TIMESTAMP,
					sdf.format(new Date(System.currentTimeMillis())));
			payloadObj.put(TYPE, eventType);
			payloadObj.put(SOURCELIST, directoryArray);

			Log.d(TAG, "registerEventV2 payload: " + payloadObj);

			// The only request on the v2 base. The path is events/self/ directly under the version
			// path, with no users/ segment.
			String result = openUrlWithRetry(INQCLOUDV2_URL
					+ INQCLOUD_USERS_ASPECT_EVENTS + INQCLOUD_USERS_ASPECT_SELF,
					HTTP_VERB_POST, null, payloadObj.toString(), null);
			Log.d(TAG, "registerEventV2 gets response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);
			// Returns 200 on success. Every caught failure falls through to return 0, the same
			// value as INQCLOUD_UNKNOWN_CODE.
			return verifyResponse(jsonResponse);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * registerEvent
	 * 
	 * Register contact-related events (eg: call, SMS, email) with INQ Cloud.
	 * 
	 * @throws INQCloudTokenException
	 * 
	 * @param eventType
	 * @param directoryIds
	 */
	public static void registerEvent(String eventType, List<String> directoryIds)
			throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		JSONObject payloadObj = new JSONObject();

		// convert list of ids into JSON array
		JSONArray jsonDirectoryIds = new JSONArray(directoryIds);

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMdd'T'HHmmssZ", Locale.US);
			// The body is directoryIds as a JSON array of strings plus timestamp and type. It
			// matches registerEventV2's format except that it sends plain IDs instead of
			// sourceList objects.
			payloadObj.put(DIRECTORY_IDS, jsonDirectoryIds);
			payloadObj.put(TIMESTAMP,
					sdf.format(new Date(System.currentTimeMillis())));
			payloadObj.put(TYPE, eventType);

			Log.d(TAG, "registerEvent payload: " + payloadObj);

			// Posts to events/self/ on the v1 base. Failures, including non-200 codes, are only
			// logged and the caller gets no result.
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_USERS_ASPECT_EVENTS + INQCLOUD_USERS_ASPECT_SELF,
					HTTP_VERB_POST, null, payloadObj.toString(), null);

			Log.d(TAG, "registerEvent gets response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	//get notifications api
	public static JSONCursor getNotifications(Context context, String lastNotificationId, HashMap<String, Long> contactIdMap) throws INQCloudAPIException, INQCloudTokenException {
		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		JSONCursor cursor = null;
		
		try {
			// lastNotificationId is appended right after self/ and becomes the last path segment;
			// for example, "42" requests notifications/self/42.
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_ENDPOINT_NOTIFICATIONS + INQCLOUD_USERS_ASPECT_SELF + lastNotificationId, HTTP_VERB_GET, null, null, null);
			Log.d(TAG, "getNotifications gets response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

			JSONObject response = jsonResponse.getJSONObject(RESPONSE);
			// Posts are read from response.posts; a missing array ends in the JSONException catch
			// and a null return.
			JSONArray postsArray = response.getJSONArray(POSTS);
			
			// Posts are rewritten in place before the cursor wraps the same array, so the cursor
			// sees the converted columns, not the server's field names.
			convertToSocialContentValues(context, postsArray, contactIdMap);

			cursor = new JSONCursor(postsArray);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			// Only INQCloudAPIException is rethrown, so callers can react to a non-200 code such
			// as 401. Transport and JSON failures return null.
			throw e;
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		
		return cursor;
	}
	
	/**
	 * getNearbyFriends
	 * 
	 * Search for friends within a given radius.
	 * 
	 * @param context
	 * @return
	 * @throws INQCloudTokenException
	 */
	public static Cursor getNearbyFriends(Context context) throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		JSONCursor cursor = null;

		try {
			// Requests users/self/friends/nearby under the v1 base with no query parameters.
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_ENDPOINT_USERS + INQCLOUD_USERS_ASPECT_SELF
					+ INQCLOUD_USERS_ASPECT_FRIENDS_NEARBY, HTTP_VERB_GET,
					null, null, null);
			Log.d(TAG, "getNearbyFriends gets response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

			JSONObject response = jsonResponse.getJSONObject(RESPONSE);
			JSONArray friendsArray = response.getJSONArray(FRIENDS);
			
			
			// Each friend object is edited in place, and the same array backs the cursor, so the
			// renamed keys become its columns. cid comes from directoryId, data4 holds the
			// distance in miles, and data5 to data8 come from a checkin when one is present.
			for (int i = 0; i < friendsArray.length(); i++) {
				JSONObject friendJSON = friendsArray.getJSONObject(i);
				//remove unsupported properties 
				friendJSON.remove(FIRST_NAME);
				friendJSON.remove(LAST_NAME);
				friendJSON.remove(SOCIAL_IDENTITIES);
				
				//add columns
				friendJSON.put("cid", friendJSON.getString(DIRECTORY_ID));

				//convert to miles
				int distanceInMeters = friendJSON.getInt(DISTANCE_FROM_OWNER_IN_METRES);
				// Metres are converted to miles, then rounded to the nearest whole mile.
				// For example, 2500 m gives 2.5 km, then 1.553425, then 2 stored in data4.
				int distanceInMilesInteger = (int) Math.round((distanceInMeters/1000.0) * 0.62137);
				friendJSON.put("data4", distanceInMilesInteger);
				
				//remove old property
				friendJSON.remove(DISTANCE_FROM_OWNER_IN_METRES);
				
				// optJSONObject returns null when checkin is absent or not an object, so friends
				// without a checkin gain only cid and data4.
				if (friendJSON.optJSONObject(CHECKIN) != null) {
					JSONObject checkinJSON = friendJSON.getJSONObject(CHECKIN);
					
					//copy data from checkin
					copyDataFromCheckinToFriend(context, checkinJSON, friendJSON);
					
					//remove checkin
					friendJSON.remove(CHECKIN);
				}
			} 

			cursor = new JSONCursor(friendsArray);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return cursor;

	}

	/**
	 * Marks the row with data8 "checkin" and copies the checkin's location, time, count and
	 * message into the friend. The venue fields land under their own names (place_id, name,
	 * loc_lat and so on), not in data columns.
	 */
	private static void copyDataFromCheckinToFriend(Context context, JSONObject checkinJSON, JSONObject friendJSON) throws JSONException {
		friendJSON.put("data8", "checkin");
		
		//Location location
		JSONObject checkinLocationJSON = checkinJSON.getJSONObject(LOCATION);
		if (checkinLocationJSON != null) {
			copyDataFromLocationToJSONObject(context, checkinLocationJSON, friendJSON);
		}
		
		// The timestamp is parsed as GMT, moved to the device time zone, and stored in data5 as
		// epoch milliseconds.
		Time t = new Time("GMT");
		t.parse(checkinJSON.getString(TIMESTAMP));
		t.switchTimezone(Time.getCurrentTimezone());
		long checkinTimestampInMilli = t.toMillis(false);
		
		friendJSON.put("data5", checkinTimestampInMilli);
		
		// numberOfCheckinAtLocation
		if (checkinJSON.has(NUMBEROFCHECKINSATLOCATION)) {
			String checkinNumberOfCheckinsAtLocation = checkinJSON
											.getString(NUMBEROFCHECKINSATLOCATION);
			// getString turns a numeric count into text, so data6 always holds a string, such as
			// "3".
			friendJSON.put("data6", checkinNumberOfCheckinsAtLocation);
		}
		
		// message
		if (checkinJSON.has(MESSAGE)) {
			String checkinMessage = checkinJSON.getString(MESSAGE);
			friendJSON.put("data7", checkinMessage);
		}
		
	}

	/**
	 * Copy Data from Location
	 * 
	 * @param checkinLocationJSON
	 * @throws JSONException
	 */
	private static void copyDataFromLocationToJSONObject(Context context, JSONObject checkinLocationJSON, JSONObject preConvertedPostJSON) throws JSONException {
		// location type
		String checkinLocationType = checkinLocationJSON.getString(TYPE);
		// Shared by friend checkins and post locations. It writes locationType first, then all
		// venue columns, into the same target object.
		preConvertedPostJSON.put("locationType", checkinLocationType);

		// venue
		JSONObject checkinLocationVenueJSON = checkinLocationJSON
				.getJSONObject(VENUE);
		// A location without a venue object already throws JSONException at getJSONObject above.
		// That exception propagates to the caller's handler after locationType has been written.
		if (checkinLocationVenueJSON != null) {
			copyDataFromVenueToJSONObject(context, checkinLocationVenueJSON, preConvertedPostJSON);
		}
	}

	/**
	 * Copy Data from Venue
	 * 
	 * @param checkinLocationVenueJSON
	 * @throws JSONException
	 */
	private static void copyDataFromVenueToJSONObject(Context context, JSONObject checkinLocationVenueJSON, JSONObject preConvertedPostJSON) throws JSONException {
		// place id
		String checkinLocationVenueId = checkinLocationVenueJSON.getJSONObject(
				SOCIAL_KEY).getString(EXTERNAL_ID);
		// place_id, network and name all come from the venue's socialKey object, which must exist
		// and contain externalId, source and name.
		preConvertedPostJSON.put("place_id", checkinLocationVenueId);

		// network
		String checkinLocationVenueNetworkKey = checkinLocationVenueJSON
				.getJSONObject(SOCIAL_KEY).getString(SOURCE);
		// The cloud source is translated through NETWORK_INQCLOUD_SNSOURCE. An unknown source
		// leaves no network key at all, because put with null removes it.
		preConvertedPostJSON.put("network",
				NETWORK_INQCLOUD_SNSOURCE.get(checkinLocationVenueNetworkKey));

		// name
		String checkinLocationVenueName = checkinLocationVenueJSON
				.getJSONObject(SOCIAL_KEY).getString(NAME);
		preConvertedPostJSON.put("name", checkinLocationVenueName);

		// geometry
		if (checkinLocationVenueJSON.has(GEOMETRY)) {
			JSONObject checkinLocationVenueGeometryJSON = checkinLocationVenueJSON
					.getJSONObject(GEOMETRY);
			if (checkinLocationVenueGeometryJSON != null) {
				copyDataFromGeometryToJSONObject(
						checkinLocationVenueGeometryJSON, preConvertedPostJSON);
			}
		} else {
			// copy blank values

			preConvertedPostJSON.put("locationGeometry", "");
			preConvertedPostJSON.put("locationGeometryType", "");
		}

		// picture
		if (checkinLocationVenueJSON.has(PICTURE)) {
			String checkinLocationVenuePicture = checkinLocationVenueJSON
					.getString(PICTURE);
			preConvertedPostJSON.put("photo_url", checkinLocationVenuePicture);
		} else {
			// copy blank values
			preConvertedPostJSON.put("photo_url", "");
		}

		// This must run after the geometry step, because loc_lat and loc_lng exist only when
		// copyDataFromGeometryToJSONObject found a point. With both present, MapUtils builds
		// map_url; otherwise map_url, loc_lat and loc_lng are all set to empty strings.
		if (preConvertedPostJSON.has("loc_lat") && preConvertedPostJSON.has("loc_lng")) {
			String checkinLocationVenueMapUrl = MapUtils.makeMapUrl(context,
					preConvertedPostJSON.getString("loc_lat"),
					preConvertedPostJSON.getString("loc_lng"));
			preConvertedPostJSON.put("map_url", checkinLocationVenueMapUrl);
		} else {
			// copy blank values
			preConvertedPostJSON.put("map_url", "");
			preConvertedPostJSON.put("loc_lat", "");
			preConvertedPostJSON.put("loc_lng", "");
		}

		// address
		String checkinLocationVenueAdress = checkinLocationVenueJSON
				.getString(ADDRESS);
		// address is required. A venue without it throws JSONException after the other venue
		// columns have already been written.
		preConvertedPostJSON.put("loc_address", checkinLocationVenueAdress);
	}

	/**
	 * Copy Data from Geometry
	 * 
	 * @param checkinLocationVenueGeometryJSON
	 * @throws JSONException
	 */
	private static void copyDataFromGeometryToJSONObject(
			JSONObject checkinLocationVenueGeometryJSON,
			JSONObject preConvertedPostJSON) throws JSONException {
		// geometry point
		JSONObject checkinLocationVenueGeometryPointJSON = checkinLocationVenueGeometryJSON
				.getJSONObject(POINT);
		// Writes locationGeometry "point" and the point's latitude and longitude as strings. The
		// point object must exist, or getJSONObject throws before this check.
		if (checkinLocationVenueGeometryPointJSON != null) {
			preConvertedPostJSON.put("locationGeometry", "point");

			String checkinLocationVenueGeometryPointLatitude = checkinLocationVenueGeometryPointJSON
					.getString(LATITUDE);
			preConvertedPostJSON.put("loc_lat",
					checkinLocationVenueGeometryPointLatitude);

			String checkinLocationVenueGeometryPointLongitude = checkinLocationVenueGeometryPointJSON
					.getString(LONGITUDE);
			preConvertedPostJSON.put("loc_lng",
					checkinLocationVenueGeometryPointLongitude);
		}

		// geometry type
		String checkinLocationVenueGeometryType = checkinLocationVenueGeometryJSON
				.getString(TYPE);
		// The geometry's own type is required and is copied after the point fields, so a geometry
		// without a type fails after the coordinates were written.
		preConvertedPostJSON
				.put("locationGeometryType", checkinLocationVenueGeometryType);
	}

	/**
	 * Rewrites each post object in place into the flat columns that the cursor in getNotifications
	 * exposes. Optional fields that are missing get empty-string or zero defaults, so every row
	 * carries the same keys. Required fields are from, socialKey, type, createdTime and
	 * lastModifiedTime; a missing one throws JSONException out of the whole conversion.
	 */
	private static void convertToSocialContentValues(Context context, JSONArray postsArray, HashMap<String,Long> contactIdMap) throws JSONException {
		
		for (int i = 0; i < postsArray.length(); i++) {
			
			JSONObject preConvertedPostJSON = postsArray.getJSONObject(i);
			
			//contact_id from social contact map
			JSONObject preConvertedPostJSONpersonKeyJSON = preConvertedPostJSON.getJSONObject(FROM);
	
			String preConvertedPostJSONpersonKeyJSONSourcePlusExternalId = preConvertedPostJSONpersonKeyJSON.getString(SOURCE) + "_" + preConvertedPostJSONpersonKeyJSON.getString(EXTERNAL_ID);
			// contactIdMap must hold every sender under "<source>_<externalId>", e.g.
			// "facebook_123". A post whose sender is missing from the map gets a null contact_id, so
			// the column stays in the cursor, whose columns come from the first post.
			Long preConvertedPostJSONpersonKeyJSONDirectoryId = contactIdMap.get(preConvertedPostJSONpersonKeyJSONSourcePlusExternalId);
			preConvertedPostJSON.put("contact_id", preConvertedPostJSONpersonKeyJSONDirectoryId != null
					? preConvertedPostJSONpersonKeyJSONDirectoryId.longValue() : JSONObject.NULL);

			//remove from
			preConvertedPostJSON.remove(FROM);
			
			// social_id, social_source
			JSONObject preConvertedPostJSONsocialKeyJSON = preConvertedPostJSON.getJSONObject(SOCIAL_KEY);

			// social_id comes from socialKey.externalId. social_source is the translated source,
			// and the key is absent when the source is not in NETWORK_INQCLOUD_SNSOURCE.
			preConvertedPostJSON.put("social_id", preConvertedPostJSONsocialKeyJSON.getString(EXTERNAL_ID));
			
			//convert 'source' to telleRix value
			preConvertedPostJSON.put("social_source", NETWORK_INQCLOUD_SNSOURCE.get(preConvertedPostJSONsocialKeyJSON.getString(SOURCE)));
			
			//remove social key object
			preConvertedPostJSON.remove(SOCIAL_KEY);
			
			//post_type
			String preConvertedPostJSONPostType = preConvertedPostJSON.getString(TYPE);
			// post_type starts as the server's type and may be overwritten below: first with ALBUM
			// when there are several photos, then with CHECKIN when a location object exists. A
			// multi-photo post with a location therefore ends as CHECKIN.
			preConvertedPostJSON.put("post_type", preConvertedPostJSONPostType);
			
			//remove type from post json
			preConvertedPostJSON.remove(TYPE);
			
			//message defaults to empty
			if (!(preConvertedPostJSON.has("message"))) {
				preConvertedPostJSON.put("message", "");
			}
			
			//description defaults to empty
			if (!(preConvertedPostJSON.has("description"))) {
				preConvertedPostJSON.put("description", "");
			}
			
			//date
			
			Time t = new Time("GMT");
			// createdTime and lastModifiedTime are each parsed as GMT, moved to the device zone,
			// and stored as epoch milliseconds under date and last_modified. The same Time object
			// is reused for the second parse.
			t.parse(preConvertedPostJSON.getString(CREATEDTIME));
			t.switchTimezone(Time.getCurrentTimezone());
			long preConvertedPostCreateTimeInMilli = t.toMillis(false);
			preConvertedPostJSON.put("date", preConvertedPostCreateTimeInMilli);
			
			//remove createdtime from post json
			preConvertedPostJSON.remove(CREATEDTIME);
			
			//last_modified
			
			t.parse(preConvertedPostJSON.getString(LASTMODIFIEDTIME));
			t.switchTimezone(Time.getCurrentTimezone());
			long preConvertedPostLastModifiedTimeInMilli = t.toMillis(false);
			preConvertedPostJSON.put("last_modified", preConvertedPostLastModifiedTimeInMilli);
			
			//remove lastModifiedtime from post json
			preConvertedPostJSON.remove(LASTMODIFIEDTIME);
			
			//like
			if (preConvertedPostJSON.has(LIKECOUNT)) {
				// The counts like, comment and tagged default to 0 when absent. Otherwise they are
				// stored as integers and the server's keys are removed.
				preConvertedPostJSON.put("like", preConvertedPostJSON.getInt(LIKECOUNT));
				//remove likeCount from post json
				preConvertedPostJSON.remove(LIKECOUNT);
			} else {
				preConvertedPostJSON.put("like", 0);
			}
			
			//hasLiked
			if (preConvertedPostJSON.has(HASLIKED)) {
				// hasLiked becomes 1 or 0 so the column is numeric like the counts; a post without
				// it gets 0.
				boolean hasLiked = preConvertedPostJSON.getBoolean(HASLIKED);
				//remove hasLiked from post json
				preConvertedPostJSON.remove(HASLIKED);

				if (hasLiked) {
					preConvertedPostJSON.put("hasliked", 1);
				} else {
					preConvertedPostJSON.put("hasliked", 0);
				}
			} else {
				preConvertedPostJSON.put("hasliked", 0);
			}
			
			//comment
			if (preConvertedPostJSON.has(COMMENTCOUNT)) {
				preConvertedPostJSON.put("comment", preConvertedPostJSON.getInt(COMMENTCOUNT));
				//remove commentCount from post json
				preConvertedPostJSON.remove(COMMENTCOUNT);
			} else {
				preConvertedPostJSON.put("comment", 0);
			}
			
			//tagged
			if (preConvertedPostJSON.has(TAGGEDCOUNT)) {
				preConvertedPostJSON.put("tagged", preConvertedPostJSON.getInt(TAGGEDCOUNT));
				//remove taggedCount from post json
				preConvertedPostJSON.remove(TAGGEDCOUNT);
			} else {
				preConvertedPostJSON.put("tagged", 0);
			}
			
			//media_url 
			//mediathumb_url
			JSONArray photos = null;
			// getJSONArray throws when photos is absent or not an array. The empty catch turns
			// that into null, which leads to the empty media_url branch.
			try {
			    photos = preConvertedPostJSON.getJSONArray(PHOTOS);
			} catch(JSONException je) {
			}
			
			// media_url collects the first image of each photo, and mediathumb_url the image
			// closest to the snippet size. With several photos, entries are joined by a
			// four-character delimiter of tab, newline, carriage return and form feed, placed only
			// between entries.
			if ((photos != null) && (photos.length() > 0)) {
				if (photos.length() > 1) {
					preConvertedPostJSON.put("post_type", POSTS_TYPE_ALBUM);
				} 
				StringBuffer sb = new StringBuffer(200);
				StringBuffer sbSmall = new StringBuffer(200);

				for (int index = 0; index < photos.length(); index++) {
					JSONObject photoJSON = photos.getJSONObject(index);
					
					// Each photo needs an images array with at least one entry. An empty array
					// throws JSONException at images.getJSONObject(0), which escapes this method
					// to getNotifications, and that then returns null.
					JSONArray images = photoJSON.getJSONArray(IMAGES);
					if (images != null) {
						int imagesLength = images.length();
						
						JSONObject image = null;

						int tgtWidth = INQMMS_SNIPPET_WIDTH;
						int tgtHeight = INQMMS_SNIPPET_HEIGHT;
						
						//get the first image
						image = images.getJSONObject(0);
						
						String image_src = image.getString(SOURCE);
						if (image_src != null) {
							sb.append(image_src);
	
							if (index + 1 < photos.length()) {
								//delimit
								sb.append("\t\n\r\f");
							}
						}

						// The starting score is the first image's distance from the target on its
						// longer side. For a 400x300 landscape image and target width 350, diff is
						// 50. The first image is never filtered out, so it stays the pick if
						// nothing later is closer.
						int diff = 0;
						int imageWidth = image.getInt(WIDTH);
						int imageHeight = image.getInt(HEIGHT);
						if (imageWidth >= imageHeight) {
							diff = Math.abs(imageWidth - tgtWidth);
						} else {
							diff = Math.abs(imageHeight - tgtHeight);
						}
						int newDiff = 0;
						int imageIndex = 0;
						
						// A later image counts only if its longer side is at least 80% of the
						// target, checked as side*5 >= 4*target. For width 350, a 270-wide image
						// is skipped (1350 < 1400) while a 280-wide one qualifies (1400). A
						// candidate replaces the pick only with a strictly smaller diff, so ties
						// keep the earlier image.
						for (int indexImage = 1; indexImage < imagesLength; indexImage++) {
							//get the image
							image = images.getJSONObject(indexImage);
							
							imageWidth = image.getInt(WIDTH);
							imageHeight = image.getInt(HEIGHT);
							if (imageWidth >= imageHeight) {
								if ((imageWidth * 5) < 4 * tgtWidth) {
									continue;
								}
								newDiff = Math.abs(imageWidth - tgtWidth);
							} else {
								if ((imageHeight * 5) < 4 * tgtHeight) {
									continue;
								}
								newDiff = Math.abs(imageHeight - tgtHeight);
							}
							if (newDiff < diff) {
								imageIndex = indexImage;
								diff = newDiff;
							}

						}
						//thumbnail: the image closest to the snippet size
						image = images.getJSONObject(imageIndex);
						
						String image_srcSmall = image.getString(SOURCE);
						if (image_srcSmall != null) {
							sbSmall.append(image_srcSmall);
	
							if (index + 1 < photos.length()) {
								//delimit
								sbSmall.append("\t\n\r\f");
							}
						}
						
					}

				}
				preConvertedPostJSON.put("media_url", sb.toString());
				preConvertedPostJSON.put("mediathumb_url", sbSmall.toString());
			} else {
				preConvertedPostJSON.put("media_url", "");
				preConvertedPostJSON.put("mediathumb_url", "");
			}
			
			//location venue
			//name
			//loc_address
			//loc_lat
			//loc_lng
			
			JSONObject location;
			// getJSONObject throws when the post has no location. The catch then writes empty
			// strings for every venue column, so rows keep the same keys. A post that has a
			// location gets post_type CHECKIN before its venue is copied.
			try {
				location = preConvertedPostJSON.getJSONObject(LOCATION);
				preConvertedPostJSON.put("post_type", POSTS_TYPE_CHECKIN);
				if (location != null) {
					// If copying fails partway, for example on a venue without address, the same
					// catch overwrites the venue columns with empty strings while post_type stays
					// CHECKIN.
					copyDataFromLocationToJSONObject(context, location, preConvertedPostJSON);
				}
				
			} catch (JSONException je) {
				//name
				preConvertedPostJSON.put("name", "");
				
				//place_id
				preConvertedPostJSON.put("place_id", "");
				
				//network
				preConvertedPostJSON.put("network", "");
				
				//locationType
				preConvertedPostJSON.put("locationType", "");
				
				//loc_address
				preConvertedPostJSON.put("loc_address", "");
				
				//locationGeometry
				preConvertedPostJSON.put("locationGeometry", "");
				
				//locationGeometryType
				preConvertedPostJSON.put("locationGeometryType", "");
				
				//photo_url
				preConvertedPostJSON.put("photo_url", "");
				
				//map_url
				preConvertedPostJSON.put("map_url", "");
				
				//loc_lat
				preConvertedPostJSON.put("loc_lat", "");
				
				//loc_lng
				preConvertedPostJSON.put("loc_lng", "");

				
			}
			
		}
		
	}
	
	/**
	 * getEvents
	 * 
	 * Retrieve events from INQ Cloud.
	 * 
	 * @return
	 * @throws INQCloudTokenException
	 */
	public static Cursor getEvents() throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		Cursor cursor = null;

		try {
			// The path is self/events/ directly under the v1 base, without the users/ segment used
			// elsewhere. The events array is wrapped unchanged, and any failure returns null.
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_USERS_ASPECT_SELF + INQCLOUD_USERS_ASPECT_EVENTS, HTTP_VERB_GET,
					null, null, null);
			Log.d(TAG, "getEvents gets response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);

			verifyResponse(jsonResponse);

			JSONObject response = jsonResponse.getJSONObject(RESPONSE);
			JSONArray eventsArray = response.getJSONArray(EVENTS);

			cursor = new JSONCursor(eventsArray);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return cursor;

	}

	/**
	 * 
	 * getPlaces
	 * 
	 * Search for Places
	 * 
	 * <p>
	 * "/places"
	 * </p>
	 * 
	 * @return
	 */
	public static Cursor getPlaces() throws INQCloudTokenException {

		if (getINQCloudToken() == null) {
			throw new INQCloudTokenException(
					"No Authentication Token present.  Please provide a valid INQ Cloud Token, before calling this method!");
		}

		Cursor cursor = null;

		try {
			// No query parameters are sent. The places array from response.places is wrapped
			// unchanged, and any failure, including a non-200 code, returns null.
			String result = openUrlWithRetry(INQCLOUDV1_URL
					+ INQCLOUD_ENDPOINT_PLACES, HTTP_VERB_GET, null, null,
					null);
			Log.d(TAG, "getPlaces gets response from server: " + result);

			JSONObject jsonResponse = new JSONObject(result);
			verifyResponse(jsonResponse);

			JSONObject response = jsonResponse.getJSONObject(RESPONSE);
			JSONArray placesArray = response.getJSONArray(PLACES);

			cursor = new JSONCursor(placesArray);

		} catch (MalformedURLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (INQCloudAPIException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return cursor;

	}

	/****************************************************************************
	 * 
	 * Server connection functions
	 * 
	 ****************************************************************************/

	//Helper method to retry connect to url if EOFException or SocketTimeoutException is thrown
	private static String openUrlWithRetry(String url, String method, Bundle params, String body, String oauth) throws MalformedURLException, IOException, INQCloudAPIException, INQCloudTokenException{
		// Query parameters are added only for a GET with a non-null Bundle. Every call in this
		// class passes null, so URLs are used exactly as built.
		if (method.equals(HTTP_VERB_GET) && (params != null)) {
			url = url + "?" + paramsToUrl(params);
		}

		String result = null;
		// Exactly one retry, and only for SocketTimeoutException or EOFException. A second failure
		// propagates. Timeouts raised by getInputStream are rethrown by openUrl unless the
		// response code is 401, and those from connecting, writing the body or getResponseCode
		// also reach the retry. A POST is sent again in full on retry.
		try {
			result = openUrl(url, method, body, oauth);
		} catch (SocketTimeoutException ste) {
		      if (DEBUG) {
		    	  Log.d(TAG, "openUrlWithRetry: SocketTimeoutException in first attempt to connect to INQ Cloud" );
		      }
		      result = openUrl(url, method, body, oauth);
		}
		catch (EOFException eofe) {
		      if (DEBUG) {
		    	  Log.d(TAG, "openUrlWithRetry: EOFException in first attempt to connect to INQ Cloud" );
		      }
		      result = openUrl(url, method, body, oauth);
		}
		
		return result;
	}

	/*
	 * Creates an HTTP(S) connection to the server specified by the given url to
	 * read or write data (depending on the given HTTP Verb String parameter).
	 * The parameter body is used for POST requests, and can be null for GET. The
	 * String return value is the HTTP response.
	 * 
	 * @param url url to open
	 * 
	 * @param httpVerb type of request we are making, HTTP GET or POST
	 * 
	 * @param body body for the POST request or null for GET
	 */
	private static String openUrl(String url, String httpVerb, String body, String oauth)
			throws MalformedURLException, IOException, INQCloudAPIException,
			INQCloudTokenException {

		if (DEBUG) {
			Log.d(TAG, "openUrl: Method = " + httpVerb + ", URL = " + url);
			Log.d(TAG, "openUrl: Body length = " + (body == null ? 0 : body.length()));
		}

		// disable HTTP keep-alive
		System.setProperty("http.keepAlive", "false");

		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(REQUEST_TIMEOUT);
		conn.setReadTimeout(READ_REQ_TIMEOUT);
		// User-Agent is the platform's http.agent property with " INQCloudAndroidSDK" appended; if
		// that property is unset, the text starts with "null".
		conn.setRequestProperty(
				"User-Agent",
				System.getProperties().getProperty("http.agent")
						+ " INQCloudAndroidSDK");

		// One timestamp string feeds both the timestamp header and the signature. This lets the
		// server recompute SHA-256 over the timestamp, a dot and the secret, and compare the
		// result.
		String timestamp = TimeUtil.getISODateTimeFormat();
		conn.setRequestProperty(HEADER_API_KEY, sCloudApiKey);
		conn.setRequestProperty(HEADER_API_TIMESTAMP, timestamp);
		conn.setRequestProperty(HEADER_API_SIGNATURE,
				createSignature(timestamp));
		String oauthValue = null;
		// This check runs after the headers are set but before any connection is made. A request
		// needs either an explicit OAuth string or a stored token; otherwise
		// INQCloudTokenException is thrown with no network traffic, and openUrlWithRetry does not
		// retry it.
		if ((sINQCloudToken == null) && (oauth == null)) {
			throw new INQCloudTokenException("No Authentication Token present.  Please provide a valid Authentication Token!");
		}
		// An explicit oauth string wins, as in getToken and updateSocialIdentifications. Otherwise
		// the header is "oauth2 inqcloud " followed by the stored token.
		if (oauth == null) {
			// get oauth header for InQcloud requests
			oauthValue = getINQCloudOAuth();
		} else {
			oauthValue = oauth;
		}
		conn.setRequestProperty(HEADER_AUTHENTICATION, oauthValue);

		String result = null;
		try {
			// Any verb other than GET is sent as POST with a JSON content type. The body is
			// encoded with the platform default charset and must be non-null for these requests.
			if (!httpVerb.equals(HTTP_VERB_GET)) {
				// all non-GET requests are POST
				conn.setRequestMethod(HTTP_VERB_POST);
				conn.setDoOutput(true);
				// add json header
				conn.setRequestProperty(HEADER_CONTENT_TYPE, "application/json");
				// add body
				OutputStream outputStream = conn.getOutputStream();
				try {
					outputStream.write(body.getBytes());
				} finally {
					outputStream.close();
				}
			}

			try {
				// Fetch response content
				result = readToString(conn.getInputStream());
			} catch (IOException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				// When getInputStream throws FileNotFoundException, the error stream is read
				// instead, so a server error body with its meta envelope still reaches
				// verifyResponse. A null error stream reads as "", which then fails JSON parsing
				// in the caller.
				if (e instanceof FileNotFoundException) {
					result = readToString(conn.getErrorStream());
				} else if (e instanceof IOException) {
					// For other IOExceptions only 401 becomes an INQCloudAPIException. Any other
					// code rethrows the original exception.
					int responseCode = conn.getResponseCode();
					if (DEBUG) {
						Log.d(TAG, "openUrl: responseCode = " + responseCode);
					}
					if (INQCLOUD_AUTHERROR_CODE == responseCode) {
						throw new INQCloudAPIException(
								INQCLOUD_AUTHERROR_CODE, null, null);
					}
					throw e;
				}
			}
		} finally {
			// Ensure the connection is always closed
			conn.disconnect();
		}

		if (DEBUG) {
			Log.d(TAG, "openUrl: Response length = " + (result == null ? 0 : result.length()));
		}

		return result;
	}

	/*
	 * Read an InputStream and return the contents as a String
	 */
	private static String readToString(InputStream in) throws IOException {
		// A null stream yields an empty string. Lines are concatenated without separators, which
		// keeps JSON intact but drops line breaks from any text value; the stream is closed after
		// the last line.
		if (in == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(in),
					1000);
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			in.close();
			return sb.toString();
		}
	}

	/*
	 * Converts a Bundle of <key, value> pairs into an HTTP(S) query string. For
	 * example, <key1='foo', key2='bar', key3='blah'> becomes
	 * "key1=foo&key2=bar&key3=blah"
	 */
	private static String paramsToUrl(Bundle parameters) {

		// Keys follow the Bundle's own order and are joined by "&". Keys and values are appended
		// as given, without URL encoding, and a value that is not a String reads as null from
		// getString.
		if (parameters == null)
			return "";

		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (String key : parameters.keySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			sb.append(key + "=" + parameters.getString(key));
		}

		return sb.toString();
	}

	/**
	 * createSignature
	 * 
	 * Generates a hex SHA-256 digest of date.secret.
	 * 
	 * @param date
	 * @return
	 */
	private static String createSignature(String date) {
		String calculatedSHA = null;

		MessageDigest digest = null;
		try {
			// If SHA-256 is unavailable, the exception is logged and null is returned, and openUrl
			// sends that as the signature header.
			digest = MessageDigest.getInstance("SHA-256");

			// The digest input is the timestamp, a dot and the secret, encoded with the platform
			// default charset. The 32-byte digest becomes 64 hex characters through bin2Hex.
			String inputToDigest = date + "." + sCloudApiSecret;

			calculatedSHA = bin2Hex(digest.digest(inputToDigest.getBytes()));

		} catch (NoSuchAlgorithmException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return calculatedSHA;
	}

	/**
	 * bin2Hex
	 * 
	 * Convert binary to hex.
	 * 
	 * @param data
	 * @return
	 */
	private static String bin2Hex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		String hex = null;

		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF maps a negative byte into 0..255 before formatting, so -1 becomes
			// "ff". A single digit, such as "a" for 0x0a, gets a leading zero, so each byte yields
			// exactly two lowercase characters.
			hex = Integer.toHexString(0xFF & data[i]);
			if (hex.length() == 1) {
				// Append leading zero.
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Builds the header for token-only requests: a stored token xyz gives "oauth2 inqcloud xyz",
	 * with no trailing space, unlike the bundle-built headers.
	 */
	private static String getINQCloudOAuth() {
		return OAUTH_REQUEST_PREFIX
				+ TOKEN_TYPE_INQCLOUD
				+ " " + sINQCloudToken;
	}
}
