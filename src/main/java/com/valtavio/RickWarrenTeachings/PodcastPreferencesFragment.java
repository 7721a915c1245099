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
	public final void a() {
		// The guard runs before any other work in this method.
		if (a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = a.a(d_3, b());
		PreferenceManager preferenceManager = this.a;
		boolean screenChanged;
		// The previous screen is handled only when a different screen is being installed.
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && preferenceScreen != null) {
			b = true;
				if (c && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
		}
		// Key must match the one read by PodcastPreferences.getDefaultPlayMode.
		defaultPlayModePreference = (ListPreference) b().c(
				"DEFAULT_PLAY_MODE");
	}

	private ListPreference defaultPlayModePreference;

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the registration in onResume, so no change callbacks arrive while paused.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		defaultPlayModePreference.a((CharSequence) defaultPlayModePreference.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only ListPreference keys are acted on. Other changed keys are ignored.
		Preference preference = a(key);
		if (preference != null) {
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				preference.a(listPreference.f());
			}
		}
	}
}
