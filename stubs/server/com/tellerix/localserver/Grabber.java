package com.tellerix.localserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the link-preview grabber the Twitter feed asks ({@code http://grabber.example/getImages}),
 * under {@code /grabber/getImages?screenwidth=&screenheight=&url=}: for a page of this server it answers
 * {@code [{"title", "images":[{"url","width","height"}]}]} read from the page's title and img tags. It
 * fetches nothing from outside: other URLs get a 502 with an error object.
 */
class Grabber extends Network {

	private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>");
	private static final Pattern IMG = Pattern.compile("<img src=\"([^\"]+)\" width=\"(\\d+)\" height=\"(\\d+)\"");

	Grabber(LocalServer server) {
		super(server, "/grabber");
	}

	@Override
	void serve(Request r) throws Exception {
		String url = r.param("url", "");
		String pages = mServer.url() + "/pages/";
		if (!r.mPath.equals("getImages")) {
			r.notFound();
			return;
		}
		if (!url.startsWith(pages) || url.substring(pages.length()).contains("/")) {
			r.json(502, new JSONObject().put("error", "cannot fetch " + url));
			return;
		}
		String html = mServer.mPages.html(url.substring(pages.length()));
		Matcher title = TITLE.matcher(html);
		JSONArray images = new JSONArray();
		for (Matcher img = IMG.matcher(html); img.find();) {
			images.put(new JSONObject().put("url", img.group(1)).put("width", Integer.parseInt(img.group(2)))
					.put("height", Integer.parseInt(img.group(3))));
		}
		r.json(new JSONArray().put(new JSONObject().put("title", title.find() ? title.group(1) : url).put("images", images)));
	}
}
