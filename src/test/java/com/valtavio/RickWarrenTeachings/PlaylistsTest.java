/*
 * Drives the two podcast screens and their playlist manager, and checks the results through the
 * playlist they end up showing, the status the manager reports, the toolbar's refresh spinner and
 * the activities they start. Each test builds a new AppHarness, builds a screen or the manager
 * service, and calls harness.run() before asserting, so the work the screen started has finished
 * when its results are read. A saved playlist file in the app's files directory is shared between
 * launches, and savePlaylist writes one directly so that a launch finds it. The podcast host is
 * stopped in one test and always restarted in a finally block so the other tests can still reach
 * it.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The track lists of both podcast screens and the playlist managers behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Prefix for the manager's intent actions. The tests append LOAD, SAVE, CANCEL and EXPAND to
     * it, and EXTRA is combined with FILENAME, FILES_RES_ID and STATUS in the same way.
     */
    private static final String ACTION = "com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.action.";
    private static final String EXTRA = "com.valtavio.RickWarrenTeachings.PlaylistManager.extra.";

    /**
     * Reads the titles in index order through size() and getItem(i). Wrapping them with
     * Arrays.asList lets assertEquals compare them element by element with an expected list.
     */
    private static List<String> titles(Playlist list) {
        String[] titles = new String[list.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = list.getItem(i).title;
        return Arrays.asList(titles);
    }

    /**
     * Writes a one-track playlist with the given title and build time to
     * Podcast38637_playlist.json, the same file the first test finds in getFilesDir() after an
     * expansion. The next launch can then either load this list or reject it.
     */
    private static void savePlaylist(String title, long builtMillisecs) throws Exception {
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Podcast38637/podcast_playlist_0", "saved");
        saved.addTracks(new String[] {AppHarness.HOST + "episode1.wav"}, new String[] {title}, new String[] {""}, new String[] {"audio"});
        Playlist list = saved.build();
        // The build time is set after build() so that a test can give the list any age. Later
        // calls use 1 second old as a list still fresh enough to load and 2 days old as a stale
        // one.
        list.builtMillisecs = builtMillisecs;
        new Playlist.PlaylistLoader(list).write(RuntimeEnvironment.getApplication(), "Podcast38637_playlist.json");
    }

    /**
     * With no saved file, the feed expands into its two episodes and the result is saved. A saved
     * list 1 second old is loaded as it is, showing only "Saved episode". One 2 days old is
     * ignored and the feed is expanded again, so the age limit lies somewhere between those two
     * values.
     */
    @Test
    public void expandsTheFeedSavesItAndLoadsItFreshOrReExpandsItStale() throws Exception {
        AppHarness harness = new AppHarness();
        Robolectric.buildActivity(Podcast38637.class).setup();
        harness.run();
        assertEquals(Arrays.asList("Purpose for living", "Hope that lasts"), titles(harness.audio.getPlaylist()));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Podcast38637_playlist.json").exists());

        savePlaylist("Saved episode", System.currentTimeMillis() - 1000);
        harness = new AppHarness();
        Robolectric.buildActivity(Podcast38637.class).setup();
        harness.run();
        assertEquals(Arrays.asList("Saved episode"), titles(harness.audio.getPlaylist()));

        savePlaylist("Saved episode", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        harness = new AppHarness();
        Robolectric.buildActivity(Podcast38637.class).setup();
        harness.run();
        assertEquals(Arrays.asList("Purpose for living", "Hope that lasts"), titles(harness.audio.getPlaylist()));
    }

    /**
     * Looks the refresh item up again on each call, so every assertion reads its action view as it
     * is at that moment.
     */
    private static MenuItem refreshItem(Podcast38637 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * The spinner is the refresh item's action view. It is non-null after refresh is chosen and
     * null again once the harness has run, with the status read back as SAVED. When the feed is
     * unreachable, the refresh still ends with the spinner gone and status ERROR_EXPANDING, and
     * the two tracks from the earlier expansion are kept.
     */
    @Test
    public void refreshReExpandsWithItsSpinnerAndAnUnreachableFeedStopsIt() throws Exception {
        AppHarness harness = new AppHarness();
        Podcast38637 screen = Robolectric.buildActivity(Podcast38637.class).setup().get();
        harness.run();
        screen.onOptionsItemSelected(refreshItem(screen));
        assertNotNull(refreshItem(screen).getActionView());
        harness.run();
        assertNull(refreshItem(screen).getActionView());
        assertEquals(PlaylistStatus.SAVED, Podcast38637_PlaylistManager.readStatus(screen));

        AppHarness.stopPodcastHost();
        try {
            screen.onOptionsItemSelected(refreshItem(screen));
            assertNotNull(refreshItem(screen).getActionView());
            harness.run();
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast38637_PlaylistManager.readStatus(screen));
            assertNull(refreshItem(screen).getActionView());
            assertEquals(2, harness.audio.getPlaylist().size());
        } finally {
            // The host is restarted even if an assertion fails, because other tests depend on it
            // answering.
            AppHarness.startPodcastHost();
        }
    }

    /**
     * A LOAD with no FILENAME extra reports ERROR_LOADING, and a SAVE with an empty FILENAME
     * reports ERROR_SAVING. Both are sent through the harness and read back through readStatus.
     */
    @Test
    public void managerReportsBadFilenamesAndStopsOnCancel() throws Exception {
        AppHarness harness = new AppHarness();
        harness.deliver(new Intent(ACTION + "LOAD", null, RuntimeEnvironment.getApplication(), Podcast38637_PlaylistManager.class));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast38637_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Intent save = new Intent(ACTION + "SAVE", null, RuntimeEnvironment.getApplication(), Podcast38637_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "");
        harness.deliver(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, Podcast38637_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // The file exists before the LOAD below, so its CANCELLED_LOADING status can only come
        // from the cancel and not from a missing file.
        savePlaylist("Saved episode", System.currentTimeMillis());
        Podcast38637_PlaylistManager manager = Robolectric.buildService(Podcast38637_PlaylistManager.class).create().get();
        // A single CANCEL, delivered before either request is handled, cancels both the LOAD and
        // the later EXPAND.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent load = new Intent(ACTION + "LOAD");
        load.putExtra(EXTRA + "FILENAME", "Podcast38637_playlist.json");
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast38637_PlaylistManager.readStatus(manager));
        List<String> errors = new ArrayList<>();
        // Collects the STATUS extra of every ERROR broadcast, so the EXPAND's outcome can be read
        // from the first entry.
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, AppHarness.filter("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.ERROR"));
        Playlist seed = new Playlist.PlaylistBuilder("seed", "").build();
        // The seed is installed first so that assertSame, which compares identity, can prove the
        // cancelled EXPAND did not replace the current playlist.
        Podcast38637_PlaylistManager.setCurrentPlaylist(seed);
        Intent expand = new Intent(ACTION + "EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast38637_track_files);
        manager.onHandleIntent(expand);
        // LocalBroadcastManager.sendBroadcast hands delivery to the main thread, so the looper is
        // idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", errors.get(0));
        assertSame(seed, Podcast38637_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void currentTrackOpensTheEpisodeScreenAndUpReturns() {
        AppHarness harness = new AppHarness();
        Podcast38637 screen = Robolectric.buildActivity(Podcast38637.class).setup().get();
        harness.run();
        // No track is current yet, so the screen shows the no_current_track toast instead of
        // starting an activity.
        screen.onOptionsItemSelected(AppHarness.menuItem(0, R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Index 1 selects "Hope that lasts". The episode screen is then built from the very intent
        // that was started, so its title, date and description must all come through that intent.
        harness.audio.getPlaylist().setCurrentIndex(1);
        screen.onOptionsItemSelected(AppHarness.menuItem(0, R.id.goto_current_track));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast38637_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast38637_Episode episode = Robolectric.buildActivity(Podcast38637_Episode.class, intent).setup().get();
        assertEquals("Hope that lasts", episode.getSupportActionBar().getTitle().toString());
        assertEquals("Hope that lasts", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.episode_date).getVisibility());
        assertEquals("Where hope comes from.", ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
        // Up (android.R.id.home) finishes the episode screen.
        episode.onOptionsItemSelected(AppHarness.menuItem(0, android.R.id.home));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        // The options-menu share sends ACTION_SEND with a fixed text naming the app.
        screen.onOptionsItemSelected(AppHarness.menuItem(0, R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Rick Warren Teachings", share.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu for entry 2 must list a Share item in group 4. Sharing it sends text
        // that starts with that track's title and ends with its file name.
        assertTrue(AppHarness.contextMenu(screen, 2).contains("4:Share"));
        screen.onContextItemSelected(AppHarness.menuItem(4, 2));
        share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Welcome"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("welcome.wav"));
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }
}
