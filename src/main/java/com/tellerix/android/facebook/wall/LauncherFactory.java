/*
 * Static holder for the shared Launcher: a KatanaLauncher unless changeLauncher replaces it for
 * all later callers.
 */
package com.tellerix.android.facebook.wall;

public class LauncherFactory {

	private static Launcher LAUNCHER = new KatanaLauncher();
	
	public static final void changeLauncher(Launcher l) {
		LAUNCHER = l;
	}

	public static final Launcher getLauncher() {
		return LAUNCHER;
	}

}
