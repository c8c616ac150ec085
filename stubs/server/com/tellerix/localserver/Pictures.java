package com.tellerix.localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the picture hosts the networks' data links (Facebook CDN, Twitter media and avatars,
 * Instagram images): {@code GET /pictures/<name>[-<w>x<h>].<jpg|png>} answers a small placeholder drawn from
 * the name (one colour per name, a lighter band across), 64x64 unless the name gives a size. Photos that
 * clients upload are kept under their own names and served back as sent. {@code safe_image.php?url=...} (Facebook's
 * image proxy) answers the picture its url names.
 */
class Pictures implements HttpHandler {

	private static final Pattern SIZE = Pattern.compile(".*-(\\d{1,4})x(\\d{1,4})");

	private final LocalServer mServer;
	private final Map<String, byte[]> mStored = new HashMap<String, byte[]>();
	private int mUploads;

	Pictures(LocalServer server) {
		mServer = server;
	}

	/** Keeps an uploaded photo and returns the URL it is served under, which tells its size when it is an image. */
	String store(byte[] photo) {
		String name = "upload" + (++mUploads);
		try {
			BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(photo));
			name += image != null ? "-" + image.getWidth() + "x" + image.getHeight() : "";
		} catch (IOException e) {
			// not an image the JDK reads: served as sent, without a size
		}
		mStored.put(name, photo);
		return mServer.picture(name);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange, "/pictures");
		String file = request.mPath;
		if (file.equals("safe_image.php") && request.param("url", "").contains("/pictures/")) {
			// Facebook's image proxy: the picture its url parameter names.
			file = request.param("url").substring(request.param("url").lastIndexOf('/') + 1);
		}
		int dot = file.lastIndexOf('.');
		String name = dot > 0 ? file.substring(0, dot) : file;
		String format = file.endsWith(".png") ? "png" : "jpeg";
		byte[] stored = mStored.get(name);
		if (stored != null) {
			request.send(200, "image/jpeg", stored);
		} else if (name.isEmpty()) {
			request.notFound();
		} else {
			request.send(200, "image/" + format, draw(name, format));
		}
	}

	private static byte[] draw(String name, String format) throws IOException {
		int w = 64, h = 64;
		Matcher size = SIZE.matcher(name);
		if (size.matches()) {
			w = Math.max(1, Integer.parseInt(size.group(1)));
			h = Math.max(1, Integer.parseInt(size.group(2)));
		}
		Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(color.brighter());
		g.fillRect(0, h / 3, w, h / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}
