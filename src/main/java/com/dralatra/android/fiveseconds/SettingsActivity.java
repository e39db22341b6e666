/*
 * The settings screen: the GIF makers' size (pixels of the longer side) and frame rate, kept in
 * the default shared preferences as the strings "gif_size" and "gif_fps".
 */
package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
