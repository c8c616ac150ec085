package com.tellerix.localserver;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the third-party trends feed {@code http://api.whatthetrend.com/api/v2/trends.json} that
 * {@code TrendsFetcher} reads when no Twitter account is signed in: {@code GET /trends/api/v2/trends.json}
 * answers {@code {"trends":[{"name","query"}]}} from the data file's "trends" list, in its order.
 */
class Trends implements HttpHandler {

	private final JSONArray mTrends;

	Trends(LocalServer server) throws JSONException {
		mTrends = server.section("trends").optJSONArray("feed");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange, "/trends");
		if (!request.mPath.equals("api/v2/trends.json")) {
			request.notFound();
			return;
		}
		try {
			JSONArray trends = new JSONArray();
			for (int i = 0; mTrends != null && i < mTrends.length(); i++) {
				String name = mTrends.getString(i);
				trends.put(new JSONObject().put("name", name).put("query", name));
			}
			request.json(new JSONObject().put("api_version", "2.0").put("trends", trends));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
