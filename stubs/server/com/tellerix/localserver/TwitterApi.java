/*
 * Answers Twitter API calls from lists built once from the data file: serve drops ".json", maps
 * "1/" onto "1.1/" and dispatches on the path, and every reply is built from mTweets, mFollows and
 * mFavorites through status and user. Writes change those same lists, so a later read shows them.
 * Unlike Twitter, nothing here enforces rate limits or sends rate-limit headers.
 */
package com.tellerix.localserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Twitter REST API 1.1 ({@code https://api.twitter.com/1.1/}) and its OAuth 1.0a endpoints
 * ({@code https://api.twitter.com/oauth/...}) as twitter4j 3.0.6 calls them, under {@code /twitter/1.1/} and
 * {@code /twitter/oauth/}; also the older API 1 ({@code https://api.twitter.com/1/}) the social sync reads, under
 * {@code /twitter/1/}, with mentions and (no) direct messages. Tweets, follows, trend places and geo places come
 * from the data file's "twitter" and "trends" sections; what clients tweet, retweet, favorite or follow is stored
 * and shows in later reads.
 * The signed-in user is the data file's first user whatever the OAuth header says.
 */
class TwitterApi extends Network {

	private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
	private static final Pattern MENTION = Pattern.compile("@(\\w+)");
	private static final Pattern LINK = Pattern.compile("https?://\\S+");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Tweets newest first; each {id, user, text, created, [media, media_w, media_h], [retweet_of], ...}. */
	private final List<JSONObject> mTweets = new ArrayList<JSONObject>();
	/** Who follows whom: user id to the ids it follows. */
	private final Map<String, Set<String>> mFollows = new HashMap<String, Set<String>>();
	/** Ids of the tweets the signed-in user has favorited. */
	private final Set<Long> mFavorites = new LinkedHashSet<Long>();
	private final JSONArray mTrendPlaces;
	private final JSONArray mPlaces;
	/** OAuth request tokens to the callback given with them. */
	private final Map<String, String> mRequestTokens = new HashMap<String, String>();

	TwitterApi(LocalServer server) throws JSONException {
		super(server, "/twitter");
		JSONObject data = server.section("twitter");
		JSONArray tweets = data.optJSONArray("tweets");
		for (int i = 0; tweets != null && i < tweets.length(); i++) {
			JSONObject tweet = new JSONObject(tweets.getJSONObject(i).toString());
			tweet.put("created", server.time(tweet));
			if (tweet.has("media")) {
				tweet.put("media", server.picture(tweet.getString("media")));
			}
			tweet.put("text", tweet.getString("text").replace("{base}", server.url()));
			mTweets.add(tweet);
			if (tweet.optBoolean("favorited")) {
				mFavorites.add(tweet.getLong("id"));
			}
		}
		mTweets.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		JSONObject follows = data.optJSONObject("follows");
		for (String user : server.mUsers.keySet()) {
			Set<String> ids = new LinkedHashSet<String>();
			JSONArray list = follows != null ? follows.optJSONArray(user) : null;
			for (int i = 0; list != null && i < list.length(); i++) {
				ids.add(list.getString(i));
			}
			mFollows.put(user, ids);
		}
		mTrendPlaces = server.section("trends").optJSONArray("places");
		mPlaces = data.optJSONArray("places");
	}

	@Override
	void serve(Request r) throws Exception {
		// The older API 1 that the social sync reads answers as 1.1 does.
		String path = r.mPath.replaceFirst("\\.json$", "").replaceFirst("^1/", "1.1/");
		String me = mServer.me().getString("id");
		// No OAuth signature, nonce or timestamp is checked here. Twitter rejects a request whose
		// signature does not verify with 401.
		if (path.startsWith("oauth/")) {
			oauth(r, path.substring(6));
		} else if (path.equals("1.1/statuses/mentions") || path.equals("1.1/statuses/mentions_timeline")) {
			List<JSONObject> mentions = new ArrayList<JSONObject>();
			for (JSONObject tweet : mTweets) {
				if (tweet.getString("text").toLowerCase(Locale.US).contains("@" + mServer.me().getString("username"))) {
					mentions.add(tweet);
				}
			}
			r.json(page(r, mentions));
		} else if (path.equals("1.1/direct_messages")) {
			// Nothing the app does sends a direct message, so there are none.
			r.json(new JSONArray());
		} else if (path.equals("1.1/account/verify_credentials") || path.equals("1.1/users/show")) {
			JSONObject user = path.endsWith("show") ? findUser(r.param("user_id"), r.param("screen_name")) : mServer.me();
			if (user == null) {
				error(r, 404, 50, "User not found.");
			} else {
				r.json(user(user));
			}
		} else if (path.equals("1.1/statuses/home_timeline")) {
			r.json(page(r, timeline(me, true)));
		} else if (path.equals("1.1/statuses/user_timeline")) {
			JSONObject user = r.param("user_id") == null && r.param("screen_name") == null ? mServer.me()
					: findUser(r.param("user_id"), r.param("screen_name"));
			if (user == null) {
				error(r, 404, 34, "Sorry, that page does not exist");
			} else {
				r.json(page(r, timeline(user.getString("id"), false)));
			}
		} else if (path.startsWith("1.1/statuses/show/") || path.equals("1.1/statuses/show")) {
			JSONObject tweet = tweet(path.endsWith("show") ? r.param("id") : path.substring(18));
			if (tweet == null) {
				error(r, 404, 144, "No status found with that ID.");
			} else {
				r.json(status(tweet));
			}
		} else if (path.startsWith("1.1/statuses/retweets/")) {
			JSONArray retweets = new JSONArray();
			for (JSONObject tweet : mTweets) {
				if (path.substring(22).equals(tweet.optString("retweet_of"))) {
					retweets.put(status(tweet));
				}
			}
			r.json(retweets);
		} else if (path.startsWith("1.1/statuses/retweet/")) {
			retweet(r, path.substring(21), me);
		} else if (path.equals("1.1/statuses/update") || path.equals("1.1/statuses/update_with_media")) {
			update(r, me);
		} else if (path.equals("1.1/favorites/create") || path.equals("1.1/favorites/destroy")) {
			JSONObject tweet = tweet(r.param("id"));
			if (tweet == null) {
				error(r, 404, 144, "No status found with that ID.");
				return;
			}
			if (path.endsWith("create")) {
				mFavorites.add(tweet.getLong("id"));
			} else {
				mFavorites.remove(tweet.getLong("id"));
			}
			r.json(status(tweet));
		} else if (path.equals("1.1/search/tweets")) {
			search(r);
		} else if (path.equals("1.1/users/lookup")) {
			JSONArray users = new JSONArray();
			for (String id : r.param("user_id", "").split(",")) {
				addUser(users, findUser(id, null));
			}
			for (String name : r.param("screen_name", "").split(",")) {
				addUser(users, findUser(null, name));
			}
			if (users.length() == 0) {
				error(r, 404, 17, "No user matches for specified terms.");
			} else {
				r.json(users);
			}
		} else if (path.equals("1.1/friends/ids") || path.equals("1.1/followers/ids")) {
			JSONArray ids = new JSONArray();
			for (String id : mFollows.keySet()) {
				if (path.contains("friends") ? mFollows.get(me).contains(id) : mFollows.get(id).contains(me)) {
					ids.put(Long.parseLong(id));
				}
			}
			// All ids come back in one page with cursors of 0. Twitter pages them by cursor, at
			// most 5000 ids a page.
			r.json(new JSONObject().put("ids", ids).put("next_cursor", 0).put("previous_cursor", 0)
					.put("next_cursor_str", "0").put("previous_cursor_str", "0"));
		} else if (path.equals("1.1/friendships/create") || path.equals("1.1/friendships/destroy")) {
			JSONObject user = findUser(r.param("user_id"), r.param("screen_name"));
			if (user == null) {
				error(r, 404, 34, "Sorry, that page does not exist");
				return;
			}
			if (path.endsWith("create")) {
				mFollows.get(me).add(user.getString("id"));
			} else {
				mFollows.get(me).remove(user.getString("id"));
			}
			r.json(user(user));
		} else if (path.equals("1.1/friendships/show")) {
			JSONObject source = findUser(r.param("source_id"), r.param("source_screen_name"));
			JSONObject target = findUser(r.param("target_id"), r.param("target_screen_name"));
			if (source == null || target == null) {
				error(r, 404, 50, "User not found.");
			} else {
				r.json(new JSONObject().put("relationship", new JSONObject().put("source", side(source, target))
						.put("target", side(target, source))));
			}
		} else if (path.startsWith("1.1/trends/")) {
			trends(r, path.substring(11));
		} else if (path.equals("1.1/geo/search")) {
			geoSearch(r);
		} else {
			error(r, 404, 34, "Sorry, that page does not exist");
		}
	}

	// ---- OAuth 1.0a: the request token names the callback, authorize sends the browser back to it ----

	private void oauth(Request r, String step) throws Exception {
		Map<String, String> oauth = new HashMap<String, String>(r.mParams);
		String header = r.mExchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find()) {
				oauth.put(m.group(1), Request.decode(m.group(2)));
			}
		}
		if (step.equals("request_token")) {
			String token = "request-" + (mRequestTokens.size() + 1);
			mRequestTokens.put(token, oauth.getOrDefault("oauth_callback", "oob"));
			r.send(200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=" + token
					+ "-secret&oauth_callback_confirmed=true").getBytes("UTF-8"));
		} else if (step.equals("authorize") || step.equals("authenticate")) {
			String token = r.param("oauth_token", "");
			String callback = mRequestTokens.get(token);
			if (callback == null) {
				r.send(401, "text/html", "<html><body>Invalid request token.</body></html>".getBytes("UTF-8"));
			} else if (callback.equals("oob")) {
				r.send(200, "text/html", ("<html><body>PIN: <code>verifier-" + token + "</code></body></html>")
						.getBytes("UTF-8"));
			} else {
				r.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
						+ "&oauth_verifier=verifier-" + token);
			}
		} else if (step.equals("access_token")) {
			String token = oauth.get("oauth_token");
			// Any oauth_verifier passes, or none. An x_auth_username needs no password here, while
			// Twitter checks the password before it grants an xAuth token.
			if (!mRequestTokens.containsKey(token) && oauth.get("x_auth_username") == null) {
				r.send(401, "text/plain", "Invalid request token".getBytes("UTF-8"));
				return;
			}
			JSONObject me = mServer.me();
			r.send(200, "text/plain", ("oauth_token=" + me.getString("id") + "-access&oauth_token_secret="
					+ me.getString("id") + "-secret&user_id=" + me.getString("id") + "&screen_name="
					+ me.getString("username")).getBytes("UTF-8"));
		} else {
			r.notFound();
		}
	}

	// ---- tweets ----

	/** The home timeline of a user (its own tweets and those of whom it follows) or only its own tweets. */
	private List<JSONObject> timeline(String userId, boolean home) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject tweet : mTweets) {
			String author = tweet.optString("user");
			if (author.equals(userId) || home && mFollows.get(userId).contains(author)) {
				list.add(tweet);
			}
		}
		return list;
	}

	/** The page the count, since_id, max_id and page parameters ask for. */
	private JSONArray page(Request r, List<JSONObject> tweets) throws JSONException {
		int count = Integer.parseInt(r.param("count", "20"));
		int skip = (Integer.parseInt(r.param("page", "1")) - 1) * count;
		long since = Long.parseLong(r.param("since_id", "0"));
		long max = Long.parseLong(r.param("max_id", String.valueOf(Long.MAX_VALUE)));
		JSONArray page = new JSONArray();
		for (JSONObject tweet : tweets) {
			long id = tweet.getLong("id");
			if (id > since && id <= max && skip-- <= 0 && page.length() < count) {
				page.put(status(tweet));
			}
		}
		return page;
	}

	private void search(Request r) throws Exception {
		String q = r.param("q", "");
		int count = Integer.parseInt(r.param("count", "15"));
		long since = Long.parseLong(r.param("since_id", "0"));
		long max = Long.parseLong(r.param("max_id", String.valueOf(Long.MAX_VALUE)));
		String lang = r.param("lang");
		// The query is terms joined by OR; a term matches a tweet whose text holds it, any case.
		List<String> terms = new ArrayList<String>();
		for (String term : q.split("\\s+OR\\s+")) {
			terms.add(term.trim().replace("\"", "").toLowerCase(Locale.US));
		}
		JSONArray statuses = new JSONArray();
		long last = 0;
		boolean more = false;
		for (JSONObject tweet : mTweets) {
			String text = tweet.getString("text").toLowerCase(Locale.US);
			long id = tweet.getLong("id");
			boolean match = false;
			for (String term : terms) {
				match |= !term.isEmpty() && text.contains(term);
			}
			if (!match || id <= since || id > max || lang != null && !lang.equals(lang(tweet))) {
				continue;
			}
			if (statuses.length() == count) {
				more = true;
				break;
			}
			statuses.put(status(tweet));
			last = id;
		}
		// completed_in is a fixed 0.01 here, not a measured time as on Twitter.
		JSONObject meta = new JSONObject().put("completed_in", 0.01).put("count", count).put("max_id", max)
				.put("since_id", since).put("query", java.net.URLEncoder.encode(q, "UTF-8"));
		if (more) {
			// Only a page with more tweets after it names the next one, as Twitter does.
			meta.put("next_results", "?max_id=" + (last - 1) + "&q=" + java.net.URLEncoder.encode(q, "UTF-8")
					+ "&count=" + count + (lang != null ? "&lang=" + lang : "") + "&include_entities=1");
		}
		r.json(new JSONObject().put("statuses", statuses).put("search_metadata", meta));
	}

	private void retweet(Request r, String id, String me) throws Exception {
		JSONObject original = tweet(id);
		if (original == null) {
			error(r, 404, 144, "No status found with that ID.");
			return;
		}
		if (original.has("retweet_of")) {
			original = tweet(original.getString("retweet_of"));
		}
		if (myRetweet(original) != null) {
			error(r, 403, 327, "You have already retweeted this Tweet.");
			return;
		}
		JSONObject tweet = newTweet(me, "RT @" + mServer.user(original.getString("user")).getString("username")
				+ ": " + original.getString("text"));
		tweet.put("retweet_of", original.getString("id"));
		r.json(status(tweet));
	}

	private void update(Request r, String me) throws Exception {
		String text = r.param("status");
		if (text == null || text.isEmpty()) {
			error(r, 403, 170, "Missing required parameter: status.");
			return;
		}
		for (JSONObject tweet : mTweets) {
			if (tweet.optString("user").equals(me) && tweet.getString("text").equals(text)) {
				error(r, 403, 187, "Status is a duplicate.");
				return;
			}
		}
		JSONObject tweet = newTweet(me, text);
		if (r.param("in_reply_to_status_id") != null) {
			tweet.put("reply_to", r.param("in_reply_to_status_id"));
		}
		if (r.param("lat") != null && r.param("long") != null) {
			tweet.put("lat", Double.parseDouble(r.param("lat"))).put("long", Double.parseDouble(r.param("long")));
		}
		byte[] media = r.mFiles.get("media[]");
		if (media != null) {
			tweet.put("media", mServer.mPictures.store(media));
		}
		r.json(status(tweet));
	}

	private JSONObject newTweet(String userId, String text) throws JSONException {
		long id = mTweets.isEmpty() ? 1 : mTweets.get(0).getLong("id") + 1;
		JSONObject tweet = new JSONObject().put("id", id).put("user", userId).put("text", text)
				.put("created", System.currentTimeMillis() / 1000);
		mTweets.add(0, tweet);
		return tweet;
	}

	private JSONObject tweet(String id) {
		for (JSONObject tweet : mTweets) {
			if (tweet.optString("id").equals(id)) {
				return tweet;
			}
		}
		return null;
	}

	private JSONObject myRetweet(JSONObject original) {
		String me = mServer.me().optString("id");
		for (JSONObject tweet : mTweets) {
			if (original.optString("id").equals(tweet.optString("retweet_of")) && me.equals(tweet.optString("user"))) {
				return tweet;
			}
		}
		return null;
	}

	private String lang(JSONObject tweet) {
		return tweet.optString("lang", mServer.user(tweet.optString("user")).optString("lang", "en"));
	}

	/** The Status JSON twitter4j reads. */
	private JSONObject status(JSONObject tweet) throws JSONException {
		long id = tweet.getLong("id");
		String text = tweet.getString("text");
		String mediaUrl = tweet.optString("media", null);
		if (mediaUrl != null) {
			// The text gets the picture's own URL appended. Twitter appends a t.co link instead
			// and wraps the other links in t.co too, so expanded_url here always equals url.
			text += " " + mediaUrl;
		}
		int retweets = tweet.optInt("retweets");
		for (JSONObject other : mTweets) {
			retweets += tweet.optString("id").equals(other.optString("retweet_of")) ? 1 : 0;
		}
		// source is always "web", and favorite_count counts only the signed-in user's favorite, so
		// it is 0 or 1. Twitter counts favorites by every user.
		JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
				.put("created_at", date(tweet.getLong("created"))).put("text", text).put("source", "web")
				.put("truncated", false).put("user", user(mServer.user(tweet.getString("user"))))
				.put("retweet_count", retweets).put("favorite_count", mFavorites.contains(id) ? 1 : 0)
				.put("favorited", mFavorites.contains(id)).put("retweeted", myRetweet(tweet) != null)
				.put("lang", lang(tweet)).put("entities", entities(text, mediaUrl, tweet));
		JSONObject replyTo = tweet.has("reply_to") ? tweet(tweet.getString("reply_to")) : null;
		if (replyTo != null) {
			status.put("in_reply_to_status_id", replyTo.getLong("id"))
					.put("in_reply_to_status_id_str", replyTo.getString("id"))
					.put("in_reply_to_user_id", replyTo.getLong("user")).put("in_reply_to_user_id_str", replyTo.getString("user"))
					.put("in_reply_to_screen_name", mServer.user(replyTo.getString("user")).getString("username"));
		}
		if (tweet.has("lat")) {
			JSONArray point = new JSONArray().put(tweet.getDouble("lat")).put(tweet.getDouble("long"));
			JSONArray longLat = new JSONArray().put(tweet.getDouble("long")).put(tweet.getDouble("lat"));
			status.put("geo", new JSONObject().put("type", "Point").put("coordinates", point))
					.put("coordinates", new JSONObject().put("type", "Point").put("coordinates", longLat));
		}
		if (tweet.has("retweet_of")) {
			status.put("retweeted_status", status(tweet(tweet.getString("retweet_of"))));
		}
		JSONObject mine = myRetweet(tweet);
		if (mine != null) {
			status.put("current_user_retweet", new JSONObject().put("id", mine.getLong("id"))
					.put("id_str", mine.getString("id")));
		}
		return status;
	}

	private JSONObject entities(String text, String mediaUrl, JSONObject tweet) throws JSONException {
		JSONArray hashtags = new JSONArray(), mentions = new JSONArray(), urls = new JSONArray();
		for (Matcher m = HASHTAG.matcher(text); m.find();) {
			hashtags.put(new JSONObject().put("text", m.group(1)).put("indices", indices(m)));
		}
		for (Matcher m = MENTION.matcher(text); m.find();) {
			JSONObject user = findUser(null, m.group(1));
			if (user != null) {
				mentions.put(new JSONObject().put("screen_name", user.getString("username"))
						.put("name", user.getString("name")).put("id", user.getLong("id"))
						.put("id_str", user.getString("id")).put("indices", indices(m)));
			}
		}
		JSONObject entities = new JSONObject();
		for (Matcher m = LINK.matcher(text); m.find();) {
			String url = m.group();
			JSONObject entity = new JSONObject().put("url", url).put("expanded_url", url)
					.put("display_url", url.replaceFirst("^https?://", "")).put("indices", indices(m));
			if (!url.equals(mediaUrl)) {
				urls.put(entity);
				continue;
			}
			Matcher size = Pattern.compile("-(\\d+)x(\\d+)\\.\\w+$").matcher(url);
			boolean sized = size.find();
			int w = sized ? Integer.parseInt(size.group(1)) : 64;
			int h = sized ? Integer.parseInt(size.group(2)) : 64;
			// Large, medium and small share one size taken from the URL's suffix:
			// "...-640x480.jpg" gives 640 by 480 for all three, and a URL without a suffix gives
			// 64 by 64. Twitter scales each size separately.
			JSONObject large = new JSONObject().put("w", w).put("h", h).put("resize", "fit");
			// The media id is the tweet id times ten, so tweet 42 has media 420. Twitter gives
			// media ids of their own.
			entity.put("id", tweet.getLong("id") * 10).put("id_str", String.valueOf(tweet.getLong("id") * 10))
					.put("media_url", url).put("media_url_https", url).put("type", "photo")
					.put("sizes", new JSONObject().put("large", large).put("medium", large).put("small", large)
							.put("thumb", new JSONObject().put("w", 150).put("h", 150).put("resize", "crop")));
			entities.put("media", new JSONArray().put(entity));
		}
		return entities.put("hashtags", hashtags).put("user_mentions", mentions).put("urls", urls);
	}

	private static JSONArray indices(Matcher m) {
		return new JSONArray().put(m.start()).put(m.end());
	}

	/** The User JSON twitter4j reads, with the counts the stored tweets and follows give. */
	private JSONObject user(JSONObject user) throws JSONException {
		String id = user.getString("id");
		int tweets = 0, followers = 0;
		for (JSONObject tweet : mTweets) {
			tweets += id.equals(tweet.optString("user")) ? 1 : 0;
		}
		for (Set<String> follows : mFollows.values()) {
			followers += follows.contains(id) ? 1 : 0;
		}
		String avatar = mServer.picture("avatar-" + user.getString("username"));
		// listed_count and favourites_count are always 0, protected and geo_enabled are always
		// false, and created_at is one year before the server started. Twitter gives each account
		// its own values.
		return new JSONObject().put("id", Long.parseLong(id)).put("id_str", id).put("name", user.getString("name"))
				.put("screen_name", user.getString("username")).put("location", user.optString("location"))
				.put("description", user.optString("description")).put("protected", false)
				.put("followers_count", followers).put("friends_count", mFollows.get(id).size())
				.put("listed_count", 0).put("favourites_count", 0).put("statuses_count", tweets)
				.put("created_at", date(mServer.mStartTime - 86400 * 365)).put("verified", user.optBoolean("verified"))
				.put("lang", user.optString("lang", "en")).put("profile_image_url", avatar)
				.put("profile_image_url_https", avatar).put("geo_enabled", false)
				.put("following", mFollows.get(mServer.me().getString("id")).contains(id))
				.put("follow_request_sent", false);
	}

	/** One side of a friendship as friendships/show tells it: whether the user follows the other, and back. */
	private JSONObject side(JSONObject user, JSONObject other) throws JSONException {
		String id = user.getString("id"), otherId = other.getString("id");
		return new JSONObject().put("id", Long.parseLong(id)).put("id_str", id).put("screen_name", user.getString("username"))
				.put("following", mFollows.get(id).contains(otherId)).put("followed_by", mFollows.get(otherId).contains(id));
	}

	private JSONObject findUser(String id, String screenName) {
		// A screen name is taken with its "@" too, as the app's profile screen sends it.
		if (screenName != null && screenName.startsWith("@")) {
			screenName = screenName.substring(1);
		}
		for (JSONObject user : mServer.mUsers.values()) {
			if (user.optString("id").equals(id) || user.optString("username").equalsIgnoreCase(screenName)) {
				return user;
			}
		}
		return null;
	}

	private void addUser(JSONArray users, JSONObject user) throws JSONException {
		if (user != null) {
			users.put(user(user));
		}
	}

	// ---- trends and places ----

	private void trends(Request r, String kind) throws Exception {
		JSONArray places = mTrendPlaces != null ? mTrendPlaces : new JSONArray();
		// Each place's trend names are fixed by the data file. The as_of time is the time of the
		// call, so Twitter's periodic refresh never changes the list.
		if (kind.equals("place")) {
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				if (place.optString("woeid").equals(r.param("id"))) {
					JSONArray trends = new JSONArray();
					JSONArray names = place.getJSONArray("trends");
					for (int j = 0; j < names.length(); j++) {
						String name = names.getString(j);
						String query = java.net.URLEncoder.encode(name, "UTF-8");
						trends.put(new JSONObject().put("name", name).put("query", query)
								.put("url", "http://twitter.com/search?q=" + query));
					}
					String asOf = utc("yyyy-MM-dd'T'HH:mm:ss'Z'", System.currentTimeMillis());
					JSONObject location = new JSONObject().put("name", place.getString("name")).put("woeid", place.getInt("woeid"));
					r.json(new JSONArray().put(new JSONObject().put("trends", trends).put("as_of", asOf)
							.put("created_at", asOf).put("locations", new JSONArray().put(location))));
					return;
				}
			}
			error(r, 404, 34, "Sorry, that page does not exist");
			return;
		}
		JSONArray list = new JSONArray();
		JSONObject closest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			JSONObject location = new JSONObject().put("name", place.getString("name"))
					.put("woeid", place.getInt("woeid")).put("country", place.optString("country"))
					.put("countryCode", place.opt("countryCode")).put("placeType", place.getJSONObject("placeType"))
					.put("url", "http://where.yahooapis.com/v1/place/" + place.getInt("woeid"));
			list.put(location);
			double distance = distance(place, r);
			if (place.has("lat") && distance < best) {
				best = distance;
				closest = location;
			}
		}
		if (kind.equals("available")) {
			r.json(list);
		} else if (kind.equals("closest")) {
			// Without lat and long, every distance is 0, so the first place with a lat wins.
			// Twitter requires lat and long on this call.
			r.json(closest != null ? new JSONArray().put(closest) : new JSONArray());
		} else {
			error(r, 404, 34, "Sorry, that page does not exist");
		}
	}

	/** Places within 50 km of lat/long, nearest first. */
	private void geoSearch(Request r) throws Exception {
		// Only lat and long are read, with a fixed 50 km radius. Twitter's query, granularity,
		// accuracy and max_results parameters are ignored.
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (int i = 0; mPlaces != null && i < mPlaces.length(); i++) {
			if (distance(mPlaces.getJSONObject(i), r) <= 50) {
				near.add(mPlaces.getJSONObject(i));
			}
		}
		near.sort((a, b) -> Double.compare(distance(a, r), distance(b, r)));
		JSONArray places = new JSONArray();
		for (JSONObject place : near) {
			places.put(new JSONObject().put("id", place.getString("id")).put("name", place.getString("name"))
					.put("full_name", place.getString("full_name")).put("country", place.optString("country"))
					.put("country_code", place.optString("country_code")).put("place_type", place.optString("place_type", "city"))
					.put("url", mServer.url() + "/twitter/1.1/geo/id/" + place.getString("id") + ".json"));
		}
		r.json(new JSONObject().put("result", new JSONObject().put("places", places)));
	}

	/** Kilometres between a place's lat/long and the request's lat/long parameters. */
	private static double distance(JSONObject place, Request r) {
		if (r.param("lat") == null || r.param("long") == null) {
			return 0;
		}
		double lat1 = Math.toRadians(place.optDouble("lat")), lat2 = Math.toRadians(Double.parseDouble(r.param("lat")));
		double dLong = Math.toRadians(Double.parseDouble(r.param("long")) - place.optDouble("long"));
		double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLong);
		return 6371 * Math.acos(Math.max(-1, Math.min(1, cos)));
	}

	private static String date(long seconds) {
		return utc("EEE MMM dd HH:mm:ss Z yyyy", seconds * 1000);
	}

	private static String utc(String pattern, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static void error(Request r, int status, int code, String message) throws Exception {
		r.json(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
				.put("message", message))));
	}
}
