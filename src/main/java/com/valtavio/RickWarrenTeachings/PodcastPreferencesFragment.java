/*
 * Shows the podcast preferences defined in XML and keeps each list preference's summary showing
 * its chosen entry. It listens for preference changes only while the fragment is resumed.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * A class representing the podcast preferences fragment.
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Inflates the preference screen, installs it and looks up the default play mode list.
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		// Throws when no PreferenceManager exists yet, since addPreferencesFromResource needs one.
		if (getPreferenceManager() == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		addPreferencesFromResource(R.xml.podcast_preferences);
		defaultPlayModePreference = (ListPreference) findPreference(
				"DEFAULT_PLAY_MODE");
	}

	private ListPreference defaultPlayModePreference;

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so no change callback
		// arrives while the screen is hidden.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is refreshed on each resume because changes made while paused were not
		// heard.
		defaultPlayModePreference.setSummary(defaultPlayModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any list preference on this screen whose value changed gets its summary set to the entry
		// text shown to the user; other keys and preference types are left alone.
		Preference preference = findPreference(key);
		if (preference != null) {
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				preference.setSummary(listPreference.getEntry());
			}
		}
	}
}
