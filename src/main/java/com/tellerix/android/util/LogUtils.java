/*
 * Logs a long string at debug level in consecutive pieces of at most chunksSize characters.
 */
package com.tellerix.android.util;

import android.util.Log;

public class LogUtils {

	public static void logByChunks(String tag, String log, int chunksSize){
		int strLength = log.length();
		int idx = 0;
		while (idx < strLength) {
		    // For example, length 10 with size 4 gives pieces 0-4, 4-8 and 8-10.
		    int end = Math.min(idx + chunksSize, strLength);
		    String single = log.substring(idx, end);
		    Log.d(tag, single);
		    idx += chunksSize;
		}
	}
}
