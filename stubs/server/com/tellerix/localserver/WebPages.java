package com.tellerix.localserver;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the web pages that posts and tweets link to: {@code GET /pages/<slug>} answers a small HTML
 * page titled after the slug ("new-album-review" gives "New album review") with one picture of this server.
 */
class WebPages extends Network {

	WebPages(LocalServer server) {
		super(server, "/pages");
	}

	@Override
	void serve(Request r) throws Exception {
		if (r.mPath.isEmpty() || r.mPath.contains("/")) {
			r.notFound();
		} else {
			r.send(200, "text/html; charset=utf-8", html(r.mPath).getBytes(StandardCharsets.UTF_8));
		}
	}

	String html(String slug) {
		String title = slug.replace('-', ' ');
		title = title.isEmpty() ? title : Character.toUpperCase(title.charAt(0)) + title.substring(1);
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ "<img src=\"" + mServer.picture("page-" + slug + "-320x200") + "\" width=\"320\" height=\"200\">"
				+ "<p>" + title + ".</p></body></html>";
	}
}
