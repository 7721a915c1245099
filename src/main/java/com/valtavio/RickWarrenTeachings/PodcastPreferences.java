/*
 * Hosts the podcast preference screen in an activity with a toolbar and an up button, and gives
 * the rest of the app the stored default play mode.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * A class representing the Podcast Preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

	/**
	 * The Toolbar.
	 */
    protected Toolbar toolbar;

	/**
	 * Gets the Default Play Mode.
	 *
	 * @param context
	 *            The {@link Context}
	 * @return The default play mode
	 */
    public static PlayerType getDefaultPlayMode(Context context) {
    	// Returns STREAM unless DEFAULT_PLAY_MODE holds another PlayerType name. A stored string
    	// that names no constant makes valueOf throw IllegalArgumentException.
    	PlayerType playMode = PlayerType.STREAM;
    	
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	if (sharedPreferences != null)
    	{
    		String playModePref = sharedPreferences.getString("DEFAULT_PLAY_MODE", playMode.name());
    		playMode = PlayerType.valueOf(playModePref);
    	}

    	return playMode;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// The fragment fills podcast_pref_content, which is in the layout inflated above, so
		// setContentView must come first.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			// The toolbar becomes the action bar only when the layout has one; the action bar
			// setup below checks for null either way.
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow closes this screen instead of navigating to a parent activity.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// AdLoader is told each time this screen stops.
		AdLoader.onActivityStopped(this);
	}
}
