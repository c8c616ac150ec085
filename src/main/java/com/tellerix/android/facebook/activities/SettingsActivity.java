package com.tellerix.android.facebook.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tellerix.android.facebook.R;

public class SettingsActivity extends PreferenceActivity {

	/* Preference keys defined for this activity */
	public static final String SHARED_PREFS_REFRESH_INTERVAL = "settings_refresh_interval";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
