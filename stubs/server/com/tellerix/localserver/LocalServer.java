package com.tellerix.localserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the social servers the app talks to (Facebook Graph and FQL, Twitter REST 1.1, Instagram v1,
 * the third-party trends feed, the link-preview grabber) and for the pictures and pages their data links. One
 * HTTP server on a free loopback port, started in-process by tests and the start example; its state is seeded
 * from the data file {@code localserver/data.json} (test class path) and changes with what clients post.
 *
 * <pre>
 * LocalServer server = LocalServer.start();   // also sets the system properties that point the app at it
 * ... server.url() ...
 * server.stop();
 * </pre>
 *
 * One port serves the whole JVM run: the first start picks a free port and later starts bind the same one,
 * because the app reads its server properties into static constants once.
 */
public class LocalServer {

	/** The system properties the app reads, with the paths of this server they point at. */
	public static final String TRENDS_URL = "soho.trends.url";
	public static final String FACEBOOK_GRAPH_URL = "soho.facebook.graph.url";
	public static final String INSTAGRAM_API_URL = "soho.instagram.api.url";
	public static final String INSTAGRAM_AUTH_URL = "soho.instagram.auth.url";
	public static final String GRABBER_URL = "soho.grabber.url";
	public static final String TWITTER_V1_URL = "soho.twitter.v1.url";

	private static final String PORT = "localserver.port";
	/** The running server, kept where every class loader (Robolectric sandboxes) sees it. */
	private static final String RUNNING = "localserver.running";

	private final HttpServer mServer;
	private final String mUrl;
	private final JSONObject mData;
	/** Unix seconds the data file's "ago" minutes count back from. */
	final long mStartTime = System.currentTimeMillis() / 1000;
	final Pictures mPictures;
	final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
	final Trends mTrends;
	final TwitterApi mTwitter;
	final InstagramApi mInstagram;
	final FacebookGraph mFacebook;
	final WebPages mPages;

	/** Starts the server on the data file. */
	public static LocalServer start() throws IOException {
		InputStream in = LocalServer.class.getResourceAsStream("/localserver/data.json");
		try {
			return start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	/** Starts the server on the given data (the data file's format, e.g. the file with a change). */
	public static LocalServer start(String data) throws IOException {
		Object running = System.getProperties().get(RUNNING);
		if (running instanceof HttpServer) {
			((HttpServer) running).stop(0);
		}
		int port = Integer.parseInt(System.getProperty(PORT, "0"));
		LocalServer server;
		try {
			server = new LocalServer(new JSONObject(data), port);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		System.setProperty(PORT, String.valueOf(server.mServer.getAddress().getPort()));
		System.getProperties().put(RUNNING, server.mServer);
		server.pointAppAtIt();
		return server;
	}

	private LocalServer(JSONObject data, int port) throws IOException, JSONException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			mUsers.put(user.getString("id"), user);
		}
		mPictures = new Pictures(this);
		mTrends = new Trends(this);
		mTwitter = new TwitterApi(this);
		mInstagram = new InstagramApi(this);
		mFacebook = new FacebookGraph(this);
		mPages = new WebPages(this);
		mServer.createContext("/pictures/", mPictures);
		mServer.createContext("/trends/", mTrends);
		mServer.createContext("/twitter/", mTwitter);
		mServer.createContext("/instagram/", mInstagram);
		mServer.createContext("/facebook", mFacebook);
		mServer.createContext("/pages/", mPages);
		mServer.createContext("/grabber/", new Grabber(this));
		// One dispatcher thread handles every exchange in turn, so the state needs no locking.
		mServer.start();
	}

	/** Sets the system properties that point the app (and twitter4j) at this server. */
	public void pointAppAtIt() {
		System.setProperty(TRENDS_URL, mUrl + "/trends/api/v2/trends.json");
		System.setProperty(FACEBOOK_GRAPH_URL, mUrl + "/facebook");
		System.setProperty(INSTAGRAM_API_URL, mUrl + "/instagram/v1");
		System.setProperty(INSTAGRAM_AUTH_URL, mUrl + "/instagram/oauth/authorize/");
		System.setProperty(GRABBER_URL, mUrl + "/grabber/getImages");
		System.setProperty("twitter4j.restBaseURL", mUrl + "/twitter/1.1/");
		System.setProperty(TWITTER_V1_URL, mUrl + "/twitter/1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", mUrl + "/twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", mUrl + "/twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", mUrl + "/twitter/oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", mUrl + "/twitter/oauth/access_token");
	}

	/** Base URL, e.g. http://127.0.0.1:40123 (no trailing slash). */
	public String url() {
		return mUrl;
	}

	public void stop() {
		mServer.stop(0);
		System.getProperties().remove(RUNNING, mServer);
	}

	/** The section of the data file for one network (an empty object if missing). */
	JSONObject section(String name) {
		JSONObject section = mData.optJSONObject(name);
		return section != null ? section : new JSONObject();
	}

	/** The signed-in user of every network: the first user of the data file. */
	JSONObject me() {
		return mUsers.values().iterator().next();
	}

	JSONObject user(String id) {
		return mUsers.get(id);
	}

	/** URL of a picture this server draws, e.g. picture("alice") or picture("beach-320x240"). */
	String picture(String name) {
		return mUrl + "/pictures/" + name + ".jpg";
	}

	/** Unix seconds of an item given "ago" minutes before the start. */
	long time(JSONObject item) {
		return mStartTime - item.optLong("ago") * 60;
	}
}
