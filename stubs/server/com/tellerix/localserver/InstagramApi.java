package com.tellerix.localserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Instagram API v1 ({@code https://api.instagram.com/v1}) under {@code /instagram/v1} and
 * its OAuth authorize page ({@code https://instagram.com/oauth/authorize/}) under
 * {@code /instagram/oauth/authorize/}. Media come from the data file's "instagram" section; likes and
 * comments clients send are stored and show in later reads. Any access token that is not in the data file's
 * "revoked_tokens" belongs to the signed-in user (the data file's first user).
 */
class InstagramApi extends Network {

	private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

	/** Media newest first: {id, user, caption, picture, created, likes:[ids], comments:[...], ...}. */
	private final List<JSONObject> mMedia = new ArrayList<JSONObject>();
	private final Set<String> mRevoked = new LinkedHashSet<String>();
	private final int mPageSize;
	private long mLastCommentId = 1000;
	private int mTokens;

	InstagramApi(LocalServer server) throws JSONException {
		super(server, "/instagram");
		JSONObject data = server.section("instagram");
		JSONArray media = data.optJSONArray("media");
		for (int i = 0; media != null && i < media.length(); i++) {
			JSONObject item = new JSONObject(media.getJSONObject(i).toString());
			item.put("created", server.time(item));
			if (!item.has("likes")) {
				item.put("likes", new JSONArray());
			}
			JSONArray comments = item.optJSONArray("comments");
			if (comments == null) {
				item.put("comments", comments = new JSONArray());
			}
			for (int j = 0; j < comments.length(); j++) {
				JSONObject comment = comments.getJSONObject(j);
				comment.put("id", String.valueOf(++mLastCommentId)).put("created", server.time(comment));
			}
			mMedia.add(item);
		}
		mMedia.sort((a, b) -> Long.compare(number(b.optString("id")), number(a.optString("id"))));
		JSONArray revoked = data.optJSONArray("revoked_tokens");
		for (int i = 0; revoked != null && i < revoked.length(); i++) {
			mRevoked.add(revoked.getString(i));
		}
		mPageSize = data.optInt("page_size", 20);
	}

	@Override
	void serve(Request r) throws Exception {
		String path = r.mPath;
		if (path.startsWith("oauth/authorize")) {
			authorize(r);
			return;
		}
		String token = r.param("access_token");
		if (token == null || token.isEmpty()) {
			error(r, "OAuthParameterException", "Missing client_id or access_token URL parameter.");
			return;
		}
		if (mRevoked.contains(token)) {
			error(r, "OAuthAccessTokenException", "The access_token provided is invalid.");
			return;
		}
		Matcher media = Pattern.compile("v1/media/([^/]+)/(likes|comments)").matcher(path);
		if (path.equals("v1/users/self")) {
			ok(r, user(mServer.me()));
		} else if (path.equals("v1/users/self/feed")) {
			Set<String> authors = new LinkedHashSet<String>();
			authors.add(mServer.me().getString("id"));
			JSONArray follows = mServer.section("instagram").optJSONArray("follows");
			for (int i = 0; follows != null && i < follows.length(); i++) {
				authors.add(follows.getString(i));
			}
			List<JSONObject> feed = new ArrayList<JSONObject>();
			for (JSONObject item : mMedia) {
				if (authors.contains(item.getString("user"))) {
					feed.add(item);
				}
			}
			page(r, feed);
		} else if (path.startsWith("v1/tags/") && path.endsWith("/media/recent")) {
			String tag = path.substring(8, path.length() - 13).toLowerCase(Locale.US);
			List<JSONObject> tagged = new ArrayList<JSONObject>();
			for (JSONObject item : mMedia) {
				if (tags(item).contains(tag)) {
					tagged.add(item);
				}
			}
			page(r, tagged);
		} else if (media.matches()) {
			JSONObject item = null;
			for (JSONObject candidate : mMedia) {
				item = candidate.getString("id").equals(media.group(1)) ? candidate : item;
			}
			if (item == null) {
				r.json(400, meta(400, "APINotFoundError", "invalid media id"));
			} else if (media.group(2).equals("likes")) {
				like(r, item);
			} else if (r.mMethod.equals("POST")) {
				comment(r, item);
			} else {
				JSONArray comments = new JSONArray();
				for (int i = 0; i < item.getJSONArray("comments").length(); i++) {
					comments.put(comment(item.getJSONArray("comments").getJSONObject(i), true));
				}
				ok(r, comments);
			}
		} else {
			r.json(400, meta(400, "APINotFoundError", "this request does not exist"));
		}
	}

	/** The OAuth page of an already signed-in user: straight back to the app with a token (implicit flow). */
	private void authorize(Request r) throws Exception {
		String redirect = r.param("redirect_uri");
		if (redirect == null || r.param("client_id") == null) {
			r.send(400, "text/html", "<html><body>Missing client_id or redirect_uri.</body></html>".getBytes("UTF-8"));
		} else if (!"token".equals(r.param("response_type"))) {
			r.redirect(redirect + "?error=unsupported_response_type&error_reason=response_type"
					+ "&error_description=Only+the+implicit+flow+is+served");
		} else {
			// No sign-in or consent page is shown, unlike Instagram, which asks the user to sign
			// in and approve the app before it redirects with a token.
			r.redirect(redirect + "#access_token=" + mServer.me().getString("id") + ".ig." + (++mTokens));
		}
	}

	/** Newest first, after min_id / before max_id, one page with a next_url when more follow. */
	private void page(Request r, List<JSONObject> items) throws Exception {
		long min = number(r.param("min_id", "0"));
		long max = number(r.param("max_id", String.valueOf(Long.MAX_VALUE)));
		int count = Integer.parseInt(r.param("count", String.valueOf(mPageSize)));
		JSONArray data = new JSONArray();
		String last = null;
		boolean more = false;
		for (JSONObject item : items) {
			long id = number(item.getString("id"));
			if (id > min && id < max) {
				if (data.length() == count) {
					more = true;
					break;
				}
				data.put(media(item));
				last = item.getString("id");
			}
		}
		JSONObject pagination = new JSONObject();
		if (more) {
			String url = mServer.url() + "/instagram/" + r.mPath + "?access_token=" + r.param("access_token")
					+ "&max_id=" + last + "&count=" + count;
			pagination.put("next_url", url).put("next_max_id", last);
		}
		r.json(meta(200, null, null).put("pagination", pagination).put("data", data));
	}

	private void like(Request r, JSONObject item) throws Exception {
		JSONArray likes = item.getJSONArray("likes");
		String me = mServer.me().getString("id");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < likes.length(); i++) {
			if (!likes.getString(i).equals(me)) {
				kept.put(likes.getString(i));
			}
		}
		if (r.mMethod.equals("POST")) {
			kept.put(me);
		} else if (!r.mMethod.equals("DELETE")) {
			JSONArray users = new JSONArray();
			for (int i = 0; i < likes.length(); i++) {
				users.put(user(mServer.user(likes.getString(i))));
			}
			ok(r, users);
			return;
		}
		item.put("likes", kept);
		ok(r, null);
	}

	private void comment(Request r, JSONObject item) throws Exception {
		String text = r.param("text");
		if (text == null || text.trim().isEmpty()) {
			r.json(400, meta(400, "APIInvalidParametersError", "Missing 'text' parameter"));
			return;
		}
		JSONObject comment = new JSONObject().put("id", String.valueOf(++mLastCommentId))
				.put("from", mServer.me().getString("id")).put("text", text)
				.put("created", System.currentTimeMillis() / 1000);
		item.getJSONArray("comments").put(comment);
		// The app takes the answer as one comment row, without its author.
		ok(r, comment(comment, false));
	}

	private JSONObject media(JSONObject item) throws JSONException {
		String me = mServer.me().getString("id");
		String id = item.getString("id");
		JSONObject image = image(mServer.picture(item.getString("picture") + "-612x612"), 612);
		JSONObject images = new JSONObject().put("standard_resolution", image)
				.put("low_resolution", image(mServer.picture(item.getString("picture") + "-306x306"), 306))
				.put("thumbnail", image(mServer.picture(item.getString("picture") + "-150x150"), 150));
		JSONObject user = user(mServer.user(item.getString("user")));
		JSONArray likers = new JSONArray();
		boolean liked = false;
		for (int i = 0; i < item.getJSONArray("likes").length(); i++) {
			String liker = item.getJSONArray("likes").getString(i);
			likers.put(user(mServer.user(liker)));
			liked |= liker.equals(me);
		}
		JSONArray comments = new JSONArray();
		for (int i = 0; i < item.getJSONArray("comments").length(); i++) {
			comments.put(comment(item.getJSONArray("comments").getJSONObject(i), true));
		}
		JSONObject caption = null;
		if (item.has("caption")) {
			caption = new JSONObject().put("id", id + "1").put("text", item.getString("caption"))
					.put("created_time", String.valueOf(item.getLong("created"))).put("from", user);
		}
		JSONObject location = null;
		if (item.has("location")) {
			// The location id is the name's hash cut to 16 bits and no latitude or longitude is
			// sent, whereas Instagram's location objects carry their own id and coordinates.
			location = new JSONObject().put("name", item.getString("location")).put("id", item.getString("location").hashCode() & 0xffff);
		}
		JSONArray tagged = new JSONArray();
		JSONArray inPhoto = item.optJSONArray("users_in_photo");
		for (int i = 0; inPhoto != null && i < inPhoto.length(); i++) {
			// Every tagged user gets the fixed position 0.5, 0.5, the middle of the photo, whereas
			// Instagram reports the point where that user was tagged.
			tagged.put(new JSONObject().put("user", user(mServer.user(inPhoto.getString(i))))
					.put("position", new JSONObject().put("x", 0.5).put("y", 0.5)));
		}
		// The filter is always "Normal" here, while Instagram reports the filter the photo was
		// posted with.
		JSONObject media = new JSONObject().put("attribution", JSONObject.NULL).put("tags", new JSONArray(tags(item)))
				.put("type", item.optString("type", "image")).put("location", location != null ? location : JSONObject.NULL)
				.put("comments", new JSONObject().put("count", comments.length()).put("data", comments))
				.put("filter", "Normal").put("created_time", String.valueOf(item.getLong("created")))
				.put("link", mServer.url() + "/instagram/p/" + id + "/")
				.put("likes", new JSONObject().put("count", likers.length()).put("data", likers))
				.put("images", images).put("users_in_photo", tagged)
				.put("caption", caption != null ? caption : JSONObject.NULL).put("user_has_liked", liked)
				.put("id", id).put("user", user);
		if ("video".equals(item.optString("type"))) {
			media.put("videos", new JSONObject().put("standard_resolution",
					image(mServer.url() + "/instagram/videos/" + id + ".mp4", 640)));
		}
		return media;
	}

	private List<String> tags(JSONObject item) {
		List<String> tags = new ArrayList<String>();
		for (Matcher m = HASHTAG.matcher(item.optString("caption")); m.find();) {
			tags.add(m.group(1).toLowerCase(Locale.US));
		}
		return tags;
	}

	private JSONObject comment(JSONObject comment, boolean withAuthor) throws JSONException {
		JSONObject json = new JSONObject().put("created_time", String.valueOf(comment.getLong("created")))
				.put("text", comment.getString("text")).put("id", comment.getString("id"));
		return withAuthor ? json.put("from", user(mServer.user(comment.getString("from")))) : json;
	}

	private JSONObject user(JSONObject user) throws JSONException {
		return new JSONObject().put("username", user.getString("username"))
				.put("profile_picture", mServer.picture("avatar-" + user.getString("username")))
				.put("id", user.getString("id")).put("full_name", user.getString("name"));
	}

	private static JSONObject image(String url, int size) throws JSONException {
		return new JSONObject().put("url", url).put("width", size).put("height", size);
	}

	/** The number a media id starts with ("9001_100002" gives 9001), which orders media by age. */
	private static long number(String id) {
		Matcher m = Pattern.compile("^\\d+").matcher(id);
		return m.find() ? Long.parseLong(m.group()) : 0;
	}

	private static JSONObject meta(int code, String type, String message) throws JSONException {
		JSONObject meta = new JSONObject().put("code", code);
		if (type != null) {
			meta.put("error_type", type).put("error_message", message);
		}
		return new JSONObject().put("meta", meta);
	}

	private static void ok(Request r, Object data) throws Exception {
		r.json(meta(200, null, null).put("data", data != null ? data : JSONObject.NULL));
	}

	/**
	 * OAuth errors go out with HTTP status 404 (meta keeps Instagram's 400): for any error status Android's
	 * HttpURLConnection throws FileNotFoundException, whose error body the app's sync reads, while the JVM's
	 * does so for 404 only and throws a bare IOException for a 400.
	 */
	private static void error(Request r, String type, String message) throws Exception {
		r.json(404, meta(400, type, message));
	}
}
