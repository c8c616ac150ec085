package com.tellerix.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import android.util.Log;

/**
 * Small stream helpers for code that talks to sockets and connections directly.
 */
public class StreamUtils {

	private static final String TAG = "StreamUtils";

	/**
	 * Closes a stream if there is one; a failure to close is only logged, as the caller is
	 * already done with it.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.w(TAG, "failed to close stream", e);
			}
		}
	}

	/**
	 * Reads one line (e.g. an HTTP header line) byte by byte, so nothing after it is consumed.
	 * The line ends at LF; a CR before it is dropped. Returns "" at an empty line or at the end
	 * of the stream.
	 */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
