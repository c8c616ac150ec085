package com.tellerix.localserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the third-party trends feed {@code http://api.whatthetrend.com/api/v2/trends.json} that
 * {@code TrendsFetcher} reads when no Twitter account is signed in: {@code GET /trends/api/v2/trends.json}
 * answers {@code {"trends":[{"name","query"}]}} from the data file's "trends" list, in its order.
 */
class Trends extends Network {

	private final JSONArray mTrends;

	Trends(LocalServer server) {
		super(server, "/trends");
		mTrends = server.section("trends").optJSONArray("feed");
	}

	@Override
	void serve(Request request) throws Exception {
		if (!request.mPath.equals("api/v2/trends.json")) {
			request.notFound();
			return;
		}
		JSONArray trends = new JSONArray();
		for (int i = 0; mTrends != null && i < mTrends.length(); i++) {
			String name = mTrends.getString(i);
			trends.put(new JSONObject().put("name", name).put("query", name));
		}
		request.json(new JSONObject().put("api_version", "2.0").put("trends", trends));
	}
}
