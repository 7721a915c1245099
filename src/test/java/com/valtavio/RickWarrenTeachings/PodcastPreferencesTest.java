/*
 * Checks the preferences screen: the play-mode list shows the stored mode's label as its summary,
 * PodcastPreferences.getDefaultPlayMode reads the same stored value back, and up closes the
 * screen. The stored value is written before the activity is built, and the fragment is only
 * looked up after the main looper has run.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsTheStoredPlayModeAndReadsItBack() {
        // commit() writes synchronously, so the value is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs the pending fragment transaction; until then findFragmentById finds no fragment in
        // podcast_pref_content.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary is the entry label ("Download") for the stored value ("DOWNLOAD"), not the
        // raw value.
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // setValue stores the new value, so both the summary and getDefaultPlayMode change to
        // STREAM with no other step.
        mode.setValue("STREAM");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
