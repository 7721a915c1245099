/*
 * Checks Playlist and AudioItem directly, with no screens and no service running. The tests cover
 * building a playlist from a feed or from track arrays, the JSON round trip through
 * PlaylistLoader, the index and advance rules, and how a URL decides whether a track is an asset,
 * a local file or downloadable. list() supplies plain lists of numbered .wav tracks for the rules
 * that need no feed.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlists rest on: feed parsing, the playlist file, index and advance. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Titles and descriptions are passed as null, so only the URLs trackN.wav and the audio type
     * are set; for example, list(3) gives track0.wav to track2.wav.
     */
    private static Playlist list(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder("id", "").addTracks(files, null, null, types).build();
    }

    @Test
    public void feedItemsWithEnclosuresBecomeTracks() throws Exception {
        String feed = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<itunes:author>Host</itunes:author><description>About</description>"
                + "<item><title>One</title><itunes:summary>Sum</itunes:summary><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://h/1.mp3\"/></item>"
                + "<item><title>No audio</title><description>text only</description></item>"
                + "<item><title>Two</title><itunes:author>Guest</itunes:author><description>D2</description>"
                + "<enclosure url=\"http://h/2.mp3\"/></item></channel></rss>";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null);
        builder.readFeed(new ByteArrayInputStream(feed.getBytes("UTF-8")));
        Playlist list = builder.build();
        // The feed has three items but yields two tracks, because the item with no enclosure is
        // skipped.
        assertEquals(2, list.size());
        AudioItem one = list.getItem(0);
        assertEquals("http://h/1.mp3", one.url);
        // Item one has only itunes:summary, which becomes its description. Item two's own
        // itunes:author replaces the channel author, Host. The channel title and description fill
        // the album and the list description.
        assertEquals("Sum", one.description);
        assertEquals("Host", one.artist);
        assertEquals("Show", one.album);
        assertEquals("Tue, 10 Jun 2003 04:00:00 GMT", one.date);
        assertEquals("Guest", list.getItem(1).artist);
        assertEquals("D2", list.getItem(1).description);
        assertEquals("About", list.description);

        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder("id", null);
        empty.addTracks(new String[0], null, null, new String[0]);
        empty.readFeed(new ByteArrayInputStream("<rss><channel><item><title>x</title></item></channel></rss>".getBytes("UTF-8")));
        // A builder that ends up with no tracks builds null; here it gets an empty array plus a
        // feed whose only item has no enclosure.
        assertNull(empty.build());
    }

    @Test
    public void aCancelledOrUnreachableExpansionBuildsNothing() {
        Playlist.PlaylistBuilder unreachable = new Playlist.PlaylistBuilder("id", "");
        unreachable.addTracks(new String[] {"http://localhost:1/feed.xml"}, null, null, new String[] {"rss"});
        // A track of type rss is read as a feed during build; when its URL can't be reached, build
        // returns null rather than an empty list.
        assertNull(unreachable.build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "");
        // Cancelling before the build also makes build return null.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    @Test
    public void thePlaylistFileKeepsTracksIndexAndBuildTime() throws Exception {
        Playlist list = list(3);
        list.setCurrentIndex(2);
        list.builtMillisecs = 12345L;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(list).write(RuntimeEnvironment.getApplication(), "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(RuntimeEnvironment.getApplication(), "p.json");
        Playlist read = loader.getPlaylist(RuntimeEnvironment.getApplication());
        // The saved builtMillisecs is read back as the loader's timestampMillisecs.
        assertEquals(12345L, loader.timestampMillisecs);
        assertEquals(3, read.size());
        assertEquals("track1.wav", read.getUrl(1));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // isSameAs compares contents, so the read copy matches, while isSameObject tells it apart
        // from the written instance.
        assertTrue(read.isSameAs(list));
        assertFalse(read.isSameObject(list));

        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        // On malformed JSON, read may or may not throw an IOException; either way the loader must
        // end up marked as failed.
        try {
            bad.read(RuntimeEnvironment.getApplication(), "bad.json");
        } catch (IOException expected) {
        }
        assertTrue(bad.isFailed());
    }

    @Test
    public void indexAndAdvanceRules() {
        Playlist list = list(3);
        // A new list starts at index -1, meaning no track is current.
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isCurrentIndex(-1));
        // An index past the end, 5 on a list of three tracks, is ignored and leaves the index at
        // -1.
        list.setCurrentIndex(5);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getItem(3));

        // A MANUAL advance from -1 goes to 0. At the last index, 2, a COMPLETED advance under the
        // default repeat mode returns false and stays put, while a MANUAL advance wraps to 0.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, a completed last track also wraps to 0.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        // Going back from index 0 wraps to the last index, 2, and the next step back goes to 1.
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void localAndRemoteTracks() {
        AudioItem item = new AudioItem();
        item.url = "welcome.wav";
        // A bare name such as welcome.wav counts as an asset and as a local file, and it is not
        // downloadable.
        assertTrue(item.isAsset() && item.isLocalFile() && !item.isDownloadable());
        item.url = "/sdcard/a.mp3";
        // An absolute path counts as local but not as an asset.
        assertTrue(!item.isAsset() && item.isLocalFile());
        item.url = "http://h/a.mp3";
        assertTrue(!item.isLocalFile() && item.isDownloadable());
        item.streamType = AudioItem.StreamType.LIVE;
        // An http URL is downloadable until its stream type is set to LIVE.
        assertFalse(item.isDownloadable());
        // isSame with a null item is false, and two empty items do not match each other either.
        assertFalse(AudioItem.isSame(null, item));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
