package com.tellerix.android.social.twitter;

import android.os.Bundle;
import android.text.TextUtils;

import com.tellerix.android.social.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Twitter web API exposes Twitter web service calls in a form of java methods. Requests are
 * signed with OAuth using the signpost library.
 * 
 * @deprecated
 */
@Deprecated
public class TwitterWebApi {
	/*
	 * Hardcoded OAuth consumer key for this application
	 */
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * Using this object as OAuth token storage to create the signed requests
	 */
	private CommonsHttpOAuthConsumer mHttpOauthConsumer;

	/**
	 * Twitter web API constructor that does OAuth authentication
	 * 
	 * @param authToken
	 *            Unique OAuth token that identifies particular user
	 * @param secretToken
	 *            Secret token
	 */
	public TwitterWebApi(String authToken, String secretToken) {
		if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(secretToken)) {
			throw new IllegalArgumentException("authToken and secretToken can not be empty");
		}
		// Initialize OAuth consumer
		mHttpOauthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

		// Restore the previous user OAuth session
		mHttpOauthConsumer.setTokenWithSecret(authToken, secretToken);
	}

	/**
	 * Get the AuthToken
	 * 
	 * @return Unique OAuth token that identifies particular user
	 */
	public String getAuthToken() {
		return mHttpOauthConsumer.getToken();
	}

	/**
	 * Get secret token
	 * 
	 * @return Secret token
	 */
	public String getSecretToken() {
		return mHttpOauthConsumer.getTokenSecret();
	}

	/**
	 * Low level construct to run Twitter queries.
	 * 
	 * @param path
	 *            path relative to the API root (e.g., account/verify_credentials.json)
	 * @param method
	 *            HTTP verb: "GET", "POST", etc.
	 * @param params
	 *            parameters to pass in the URL
	 */
	public InputStream requestStream(String path, String method, Bundle params,
			UrlUtils.HttpStatus httpStatus) throws IOException {
		// The system property points the calls at another server (e.g. a local one).
		String url = System.getProperty("soho.twitter.v1.url", "https://api.twitter.com/1/") + path;
		return UrlUtils.openUrlStream(url, method, params, mHttpOauthConsumer, httpStatus);
	}

	/**
	 * Get info on the authenticating user
	 * 
	 * @return Json stream containing all of the available info parameters (see twitter REST API for
	 *         details)
	 */
	public InputStream getCurrentUser(UrlUtils.HttpStatus httpStatus) throws IOException {
		return requestStream("account/verify_credentials.json", "GET", null, httpStatus);
	}
	
	/**
	 * Get public info on the specified user.
	 * 
	 * @param userId
	 *            user unique id
	 * @return Json stream containing public info
	 */
	public InputStream getUser(long userId, UrlUtils.HttpStatus httpStatus) throws IOException {
		Bundle parameters = new Bundle();
		parameters.putString("user_id", String.valueOf(userId));

		return requestStream("users/show.json", "GET", parameters, httpStatus);
	}

	/**
	 * Get a collection of user_ids that the currently authenticated user is following
	 * 
	 * @return Json stream with a collection of user IDs for every user the authenticated user is
	 *         following. See twitter API for details
	 */
	public InputStream getFriendsIds(UrlUtils.HttpStatus httpStatus) throws IOException {
		return requestStream("friends/ids.json", "GET", null, httpStatus);
	}

	/**
	 * Get public info about a list of provided user_ids up to 100 in batch. The ids are packed into
	 * a single string separated by ",".
	 * 
	 * @param friendIds
	 *            list of the users (up to 100)
	 * @throws IOException
	 */
	public InputStream getUsers(List<Long> friendIds, UrlUtils.HttpStatus httpStatus) throws IOException {
		if (friendIds.size() > 100) {
			throw new IllegalArgumentException(
					"getFriends call does not support more than 100 friend batches");
		}
		Bundle parameters = new Bundle();
		parameters.putString("user_id", TextUtils.join(",", friendIds));

		return requestStream("users/lookup.json", "GET", parameters, httpStatus);
	}

	/**
	 * Get a collection of most recent Tweets posted by the user indicated by the user ID
	 * 
	 * @param userId
	 *            account ID
	 * @param sinceId
	 *            (optional) only tweets newer than this tweet id are returned
	 * @param count
	 *            (optional) number of tweets to request
	 */
	public InputStream getUserTimeline(long userId, Long sinceId, Integer count, UrlUtils.HttpStatus httpStatus)
			throws IOException {
		Bundle params = new Bundle();
		// Account ID
		params.putString("user_id", String.valueOf(userId));

		// Tweets that came after that one
		if (sinceId != null) {
			params.putString("since_id", String.valueOf(sinceId));
		}
		// Count
		if (count != null) {
			params.putString("count", String.valueOf(count));
		}
		// Include entities
		params.putString("include_entities", "t");
		// Include retweets
		params.putString("include_rts", "t");

		return requestStream("statuses/user_timeline.json", "GET", params, httpStatus);
	}

	/**
	 * Obtains direct messages
	 */
	public InputStream getDirectMessages(Long sinceId, int count, UrlUtils.HttpStatus httpStatus) throws IOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("since_id", sinceId);
		args.put("count", count);

		return getSimpleTwitterRequest("direct_messages.json", args, httpStatus);
	}

	/**
	 * Gets mentions for the authenticated user
     */
	public InputStream getMentions(long sinceId, int count, UrlUtils.HttpStatus httpStatus) throws IOException {
		Map<String, Object> args = new HashMap<String, Object>(2) {
			{
				put("since_id", sinceId);
				put("count", count);
			}
		};

		return getSimpleTwitterRequest("statuses/mentions.json", args, httpStatus);
	}

	private InputStream getSimpleTwitterRequest(String endPoint, Map<String, Object> arguments, UrlUtils.HttpStatus httpStatus)
			throws IOException {
		Bundle params = new Bundle();
		if (arguments != null) {
			for (String paramName : arguments.keySet()) {
				if (arguments.get(paramName) != null) {
					params.putString(paramName, String.valueOf(arguments.get(paramName)));
				}
			}
		}

		return requestStream(endPoint, "GET", params, httpStatus);
	}

}
