/*
 * Drives AudioService through the podcast screens the way a user would, through context-menu
 * items, options-menu items and the player buttons. Each action is followed by harness.run()
 * before the service state is read through harness.audio, harness.cache and the shared
 * AppHarness.player. Context items are built with AppHarness.menuItem(id, index), where the index
 * picks the track row and the ids match the labels contextMenu lists: 15 Play, 16 Pause, 17 Stop,
 * 18 Rewind. Other tests send play intents straight to the service, save or expand playlists for
 * it, and make a data source fail, then check how the service reacts in each case.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through AudioService and the player controls of both podcast screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Both podcast screens share the same player controls, so the looping tests run every check
     * once for each screen.
     */
    private static final Class<?>[] SCREENS = {Podcast38637.class, Podcast38639.class};

    /**
     * The unchecked cast lets one loop launch either class as an AndromoActivity; setup() takes
     * the activity through create, start and resume.
     */
    @SuppressWarnings("unchecked")
    private static <T extends AndromoActivity> ActivityController<T> launch(Class<?> screen, Intent intent) {
        return Robolectric.buildActivity((Class<T>) screen, intent).setup();
    }

    private static void click(AndromoActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void playsPausesResumesStepsAndStopsOnBothScreens() {
        for (Class<?> type : SCREENS) {
            AppHarness harness = new AppHarness();
            ActivityController<AndromoActivity> controller = launch(type, null);
            AndromoActivity screen = controller.get();
            harness.run();
            // Item 15 is Play and index 1 picks the second row, so the service should be playing
            // getUrl(1) and, since that URL is remote, streaming it.
            screen.onContextItemSelected(AppHarness.menuItem(15, 1));
            harness.run();
            AudioService audio = harness.audio;
            assertTrue(type.getSimpleName(), audio.isPlaying());
            assertEquals(audio.getPlaylist().getUrl(1), audio.getCurrentItem().url);
            assertTrue(audio.isStreaming());
            // Cycling the screen through pause, stop, start and resume must not change what the
            // cache records for the playing URL.
            controller.pause().stop().start().resume();
            harness.run();
            assertEquals(CacheItem.CacheItemStatus.STREAMING, harness.cache.getItemStatus(audio.getCurrentItem().url));

            click(screen, R.id.pause);
            harness.run();
            assertTrue(audio.isPaused());
            click(screen, R.id.play);
            harness.run();
            assertTrue(audio.isPlaying());
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            click(screen, R.id.next);
            harness.run();
            // With two tracks, 2 % 2 = 0, so Next from index 1 wraps to the first track; with
            // three tracks it lands on index 2.
            assertEquals(type.getSimpleName(), audio.getPlaylist().getUrl(2 % audio.getPlaylist().size()), audio.getCurrentItem().url);
            click(screen, R.id.prev);
            harness.run();
            assertEquals(audio.getPlaylist().getUrl(1), audio.getCurrentItem().url);
            // Stop is expected to leave the service started rather than playing; the steps after
            // it check that Play on row 0 resumes playback and that the options-menu stop returns
            // the service to the same state.
            click(screen, R.id.stop);
            harness.run();
            assertTrue(audio.isStarted());
            screen.onContextItemSelected(AppHarness.menuItem(15, 0));
            harness.run();
            assertTrue(audio.isPlaying());
            screen.onOptionsItemSelected(AppHarness.menuItem(0, R.id.stop));
            harness.run();
            assertTrue(audio.isStarted());
        }
    }

    @Test
    public void anAssetTrackPlaysFromTheApk() {
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        screen.onContextItemSelected(AppHarness.menuItem(15, 2));
        harness.run();
        // The message carries the now-playing text and the playback state, so a failed start shows
        // why it failed.
        assertTrue(harness.audio.getNowPlayingText() + " " + harness.audio.getPlaybackState(), harness.audio.isPlaying());
        // Row 2 of Podcast38639 is the asset track "Welcome", which is played from the APK rather
        // than streamed.
        assertFalse(harness.audio.isStreaming());
        assertEquals("Welcome", harness.audio.getCurrentItem().title);
        android.app.Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        // The foreground notification's content intent must reopen Podcast38639_Episode at the
        // same track index, 2, and the notification carries four actions.
        Intent episode = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Podcast38639_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals(4, notification.actions.length);
    }

    @Test
    public void repeatModesFromTheMenuReachTheServiceAndAreSaved() {
        for (Class<?> type : SCREENS) {
            AppHarness harness = new AppHarness();
            AndromoActivity screen = launch(type, null).get();
            harness.run();
            screen.onOptionsItemSelected(AppHarness.menuItem(0, R.id.repeat_mode_single));
            // The repeat mode is stored by its enum name under REPEAT_MODE in the
            // SoundBoardActivity preferences file, and the write is already visible without a
            // harness.run().
            assertEquals("ONE_TRACK", screen.getSharedPreferences("com.valtavio.RickWarrenTeachings.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", ""));
            screen.onContextItemSelected(AppHarness.menuItem(15, 0));
            harness.run();
            // Firing the completion listener ends the track; under ONE_TRACK the service replays
            // index 0 instead of advancing.
            AppHarness.player.invokeCompletionListener();
            harness.run();
            assertTrue(harness.audio.isPlaying());
            assertEquals(0, harness.audio.getPlaylist().getCurrentIndex());

            screen.onOptionsItemSelected(AppHarness.menuItem(0, R.id.repeat_mode_off));
            // With repeat off, the same completion moves on from index 0 to 1.
            AppHarness.player.invokeCompletionListener();
            harness.run();
            assertEquals(type.getSimpleName(), 1, harness.audio.getPlaylist().getCurrentIndex());
            // the repeat button steps on from the mode in force
            for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
                // Starting from OFF, three clicks give ONE_TRACK, then ALL_TRACKS, then OFF again,
                // so the button cycles through three modes.
                click(screen, R.id.indicator_repeat);
                assertEquals(mode, screen.getSharedPreferences("com.valtavio.RickWarrenTeachings.SoundBoardActivity", 0)
                        .getString("REPEAT_MODE", ""));
            }
        }
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStops() {
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        assertTrue(AppHarness.contextMenu(screen, 2).contains("15:Play"));
        screen.onContextItemSelected(AppHarness.menuItem(15, 2));
        harness.run();
        // Three seconds of main-looper time let the player's position pass 3000 ms, which the
        // pause step then checks, and make the menu offer Pause, Stop and Rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHarness.contextMenu(screen, 2).containsAll(java.util.Arrays.asList("16:Pause", "17:Stop", "18:Rewind")));
        screen.onContextItemSelected(AppHarness.menuItem(16, 2));
        harness.run();
        assertTrue(harness.audio.isPaused());
        assertTrue(harness.audio.getPosition() >= 3000);
        screen.onContextItemSelected(AppHarness.menuItem(18, 2));
        harness.run();
        // Rewind (18) returns the position of the paused track to 0.
        assertEquals(0, harness.audio.getPosition());
        screen.onContextItemSelected(AppHarness.menuItem(17, 2));
        harness.run();
        assertTrue(harness.audio.isStarted());
        // another track is offered rewind once its stored position is past 0
        assertFalse(AppHarness.contextMenu(screen, 0).contains("18:Rewind"));
        // Storing a position of 1500 in the cache for row 0's URL is enough to make that row's
        // menu offer Rewind.
        harness.cache.setItemPosition(AppHarness.HOST + "episode1.wav", 1500);
        assertTrue(AppHarness.contextMenu(screen, 0).contains("18:Rewind"));
    }

    @Test
    public void autoPlayTrackPlaysOnceBoundAndNeverInterrupts() {
        for (Class<?> type : SCREENS) {
            AppHarness harness = new AppHarness();
            // The AutoPlayTrack extra holds the index to play once the screen is bound to the
            // service; here that index is 1.
            launch(type, new Intent().putExtra("AutoPlayTrack", 1));
            harness.run();
            assertTrue(type.getSimpleName(), harness.audio.isPlaying());
            assertEquals(type.getSimpleName(), 1, harness.audio.getPlaylist().getCurrentIndex());
        }
        // A list that arrives after binding (the feed's) never interrupts a playing track;
        // Podcast38639's list is there at binding, where its code plays the index at once.
        AppHarness harness = new AppHarness();
        launch(Podcast38637.class, new Intent().putExtra("AutoPlayTrack", 1));
        harness.run();
        // A second launch asks for index 0 while track 1 is already playing, so the index must
        // stay at 1.
        launch(Podcast38637.class, new Intent().putExtra("AutoPlayTrack", 0));
        harness.run();
        assertEquals(1, harness.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayForAnUnheldPlaylistLoadsItThroughTheManager() throws Exception {
        AppHarness harness = new AppHarness();
        // The list is saved as Podcast38637_playlist.json before the play is sent, so a stored
        // list exists for the service to load when the play arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast38637/podcast_playlist_0", "");
        builder.addTracks(new String[] {AppHarness.HOST + "episode1.wav", AppHarness.HOST + "episode2.wav"},
                new String[] {"First", "Second"}, null, new String[] {"audio", "audio"});
        Playlist list = builder.build();
        new Playlist.PlaylistLoader(list).write(RuntimeEnvironment.getApplication(), "Podcast38637_playlist.json");
        // Index 1 and the title "Second" must agree, which the final assertion on the current
        // title checks.
        PendingIntent play = Podcast38637.buildPlayPendingIntent(RuntimeEnvironment.getApplication(), list, 1, "Second", 7);
        play.send();
        harness.run();
        assertTrue(harness.audio.isPlaying());
        assertEquals("Second", harness.audio.getCurrentItem().title);
    }

    @Test
    public void aPlayWaitingForItsPlaylistStartsOnceTheManagerExpandsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String[] screen : new String[][] {{"Podcast38637", "podcast_playlist_0"}, {"Podcast38639", "podcast_playlist_1"}}) {
            AppHarness harness = new AppHarness();
            // Clearing the recorded service starts makes getNextStartedService return the play
            // intent sent in this iteration, not one left from the previous screen.
            shadowOf(app).clearStartedServices();
            // The seed carries only the screen's playlist id and no tracks, so the play has to
            // wait until the manager's expansion supplies them.
            Playlist seed = new Playlist.PlaylistBuilder(screen[0] + "/" + screen[1], "").build();
            (screen[0].equals("Podcast38637") ? Podcast38637.buildPlayPendingIntent(app, seed, 1, "", 7)
                    : Podcast38639.buildPlayPendingIntent(app, seed, 1, "", 8)).send();
            // the service asks for a list that was never saved, while the manager expands one
            harness.deliver(shadowOf(app).getNextStartedService());
            // Both managers get the seed as their current playlist; only the one named by the
            // expand intent below is exercised in this iteration.
            Podcast38637_PlaylistManager.setCurrentPlaylist(seed);
            Podcast38639_PlaylistManager.setCurrentPlaylist(seed);
            Intent expand = new Intent("com.valtavio.RickWarrenTeachings." + screen[0] + ".PlaylistManager.action.EXPAND", null,
                    app, Class.forName("com.valtavio.RickWarrenTeachings." + screen[0] + "_PlaylistManager"));
            String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
            String[] arrays = {"files", "titles", "descriptions", "types"};
            // Each extra carries the resource id of one of the screen's track arrays, looked up by
            // the names <screen>_track_files, _titles, _descriptions and _types.
            for (int i = 0; i < 4; i++) {
                expand.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra." + extras[i] + "_RES_ID",
                        app.getResources().getIdentifier(screen[0] + "_track_" + arrays[i], "array", app.getPackageName()));
            }
            harness.deliver(expand);
            // Idling the main looper lets the waiting play start at its requested index 1 once the
            // expanded list holds more than one track.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(harness.audio.getPlaylist().size() > 1);
            assertEquals(harness.audio.getPlaylist().getUrl(1), harness.audio.getCurrentItem().url);
        }
    }

    @Test
    public void aTrackThatFailsShowsTheServiceError() {
        AppHarness harness = new AppHarness();
        // Setting episode2.wav as a data source throws an IOException; that URL is row 1 of
        // Podcast38639, titled "Hope for today".
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppHarness.HOST + "episode2.wav"), new IOException("unreachable"));
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        screen.onContextItemSelected(AppHarness.menuItem(15, 1));
        harness.run();
        // The service stays started, and the screen's track title shows the error text built from
        // the track's title.
        assertTrue(harness.audio.isStarted());
        assertEquals("Unable to play Hope for today", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
