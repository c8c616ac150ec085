/*
 * Network gate for commands: a command is passed to CommandService only when an active network is
 * connected, otherwise the user sees a toast and false is returned.
 */
package com.tellerix.android.instagram.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.instagram.R;

public final class CommandUtils {
	private CommandUtils() {
	}

	public static boolean isNetworkConnected(final Context context) {
		final ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Null when there is no default network, which counts as disconnected.
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean executeNetworkCommand(Context context, Command command) {
		if (checkNetworkState(context)) {
			CommandService.executeCommand(context, command, Long.MAX_VALUE);
			return true;
		}

		return false;
	}

	/**
	 * Shows a toast, so it must run on a thread with a Looper, such as the main thread.
	 */
	public static boolean checkNetworkState(Context context) {
		if (!isNetworkConnected(context)) {
			Toast.makeText(context, R.string.instagram_no_network_connection,
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}
}
