/*
 * Drives AudioService through onStartCommand with its own play, pause, next and previous actions,
 * letting the harness settle before each check. Every test starts from a fresh harness and a
 * three-track playlist A, B, C. The completion tests fire the fake player's completion listener
 * directly.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioService's state rules, driven by its own start actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
    private AppHarness harness;
    private AudioService audio;

    @Before
    public void setUp() {
        harness = new AppHarness();
        audio = harness.audio;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("rules", "");
        builder.addTracks(new String[] {"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"}, new String[] {"A", "B", "C"}, null,
                new String[] {"audio", "audio", "audio"});
        audio.setPlaylist(builder.build());
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // Index -1 is sent for actions that take no track.
        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", index);
        audio.onStartCommand(intent, 0, 0);
        harness.run();
    }

    @Test
    public void pausesOnlyWhenPlayingAndResumesWhereItPaused() {
        // Pausing before anything plays leaves the service started with no track rather than
        // paused.
        send(audio.getPauseAction(), -1);
        assertTrue(audio.isStarted());
        assertEquals(audio.getString(R.string.no_track), audio.getNowPlayingText());
        send(audio.getPlayAction(), 1);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isTrackLoaded());
        send(audio.getPauseAction(), -1);
        assertTrue(audio.isPaused());
        int position = audio.getPosition();
        // Playing the same index after a pause resumes: the position does not go backwards and the
        // title stays B.
        send(audio.getPlayAction(), 1);
        assertTrue(audio.isPlaying());
        assertTrue(audio.getPosition() >= position);
        assertEquals("B", audio.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Index 2 is the last track, C.
        send(audio.getPlayAction(), 2);
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Completion on the last track with ALL_TRACKS wraps to A and keeps playing.
        AppHarness.player.invokeCompletionListener();
        harness.run();
        assertEquals("A", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());

        send(audio.getPlayAction(), 2);
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, completion on the last track leaves the index at 2 and the service
        // still started.
        AppHarness.player.invokeCompletionListener();
        harness.run();
        assertTrue(audio.isStarted());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() {
        send(audio.getPlayAction(), 2);
        // Next from the last track wraps to the first, and previous from the first wraps back to
        // the last.
        send(audio.getNextAction(), -1);
        assertEquals("A", audio.getCurrentItem().title);
        send(audio.getPreviousAction(), -1);
        assertEquals("C", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }
}
