/*
 * Stores the contact sync mode and a pause flag in one private SharedPreferences file.
 * getSavedPrefs returns the stored mode alone, while getPreferredSyncMethod returns SYNC_TYPE_NONE
 * whenever the pause flag is set and the stored mode otherwise. pauseSync and resumeSync only
 * toggle the flag, so the saved mode survives a pause.
 */
package com.tellerix.android.social.merge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ContactSynchronizerOptions {

	public static final int SYNC_TYPE_NONE = 0;
	public static final int SYNC_TYPE_EXISTING = 1;
	public static final int SYNC_TYPE_ALL = 2;
	/**
	 * The getters fall back to SYNC_TYPE_ALL directly rather than to this constant, so changing it
	 * alone changes no read default.
	 */
	public static final int DEFAULT_SYNC_MODE = SYNC_TYPE_ALL;
	
	private static final String SHARED_PREFERENCES_NAME = "inq_facebook_contacts_sync";
	private static final String SHARED_PREFERENCES_CONTACTSYNC_MODE_PREF = "inq_facebook_contacts_sync_mode";
	private static final String SHARED_PREFERENCES_CONTACTSYNC_PAUSESYNC_PREF = "inq_facebook_contacts_sync_pausesync";
	
	private static final String TAG = "ContactsSyncOptions";

	
	public static int getSavedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns SYNC_TYPE_ALL when no mode has been saved, and ignores the pause flag.
		return settings.getInt(SHARED_PREFERENCES_CONTACTSYNC_MODE_PREF, SYNC_TYPE_ALL);
	}

	/**
	 * Any int is stored without checking it against the SYNC_TYPE constants; commit writes
	 * synchronously before returning.
	 */
	public static void savePrefs(Context context, int updateAll) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(SHARED_PREFERENCES_CONTACTSYNC_MODE_PREF, updateAll);
		editor.commit();
	}
	
	public static int getPreferredSyncMethod(Context context){
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		int nextSyncType = settings.getInt(SHARED_PREFERENCES_CONTACTSYNC_MODE_PREF, SYNC_TYPE_ALL);
		// Example: saved mode SYNC_TYPE_EXISTING with the flag set gives SYNC_TYPE_NONE, and after
		// resumeSync gives SYNC_TYPE_EXISTING again.
		Boolean pauseSync = settings.getBoolean(SHARED_PREFERENCES_CONTACTSYNC_PAUSESYNC_PREF, false);
		if (pauseSync){
			nextSyncType = SYNC_TYPE_NONE;
		} 
		return nextSyncType;
	}
	
	/**
	 * Only sets the flag; the saved mode is kept, so resumeSync restores it.
	 */
	public static void pauseSync(Context context) {
		Log.d(TAG,"pauseSync");
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHARED_PREFERENCES_CONTACTSYNC_PAUSESYNC_PREF, true);
		editor.commit();
	}
	
	public static void resumeSync(Context context) {
		Log.d(TAG,"resumeSync");
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHARED_PREFERENCES_CONTACTSYNC_PAUSESYNC_PREF, false);
		editor.commit();
	}
	
}
