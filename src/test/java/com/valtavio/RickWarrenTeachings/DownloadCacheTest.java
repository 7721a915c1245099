/*
 * End-to-end tests of downloads through the real screens and services. Each test builds a harness
 * and a Podcast38637 or Podcast38639 screen, picks context-menu entries by group id, and calls
 * harness.run() to let service starts, transfers and broadcasts finish. Files come from the local
 * podcast host that AppHarness starts, and EPISODE1 is the first row in either screen. The checks
 * cover broadcasts, notifications, files on disk, cache state and the row's status icon. Every
 * test begins on Wi-Fi.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads into the audio cache through AudioCacheService and the podcast screens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The episode both screens list first; the host serves it as 8044 bytes.
     */
    private static final String EPISODE1 = AppHarness.HOST + "episode1.wav";
    /**
     * The last segment of each recorded broadcast action, in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void onWifi() {
        AppHarness.setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private void record(String... actions) {
        for (String action : actions) {
            // One receiver per action, each recording the action's last dot-separated part, so
            // ...broadcast.DOWNLOADED records DOWNLOADED.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    events.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }, AppHarness.filter(action));
        }
    }

    private static File filesDir(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static View statusIcon(Podcast38639 screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The recycler is measured and laid out by hand at 720×1000 so that its rows exist as
        // children; position is a child index, valid only for rows on screen.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 1000);
        return recycler.getChildAt(position).findViewById(R.id.podcast_row_status);
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndSavesTheCache() {
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        // This first run lets the screen's startup work settle before the test acts.
        harness.run();
        record("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADING",
                "com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADED");
        List<Notification> progress = new ArrayList<>();
        // On every progress broadcast the notification shown at that moment is captured, so it can
        // be checked after the download ends.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, AppHarness.filter("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.PROGRESS"));
        assertTrue(AppHarness.contextMenu(screen, 0).contains("12:Download"));
        // Picks group 12, the Download entry the menu offered, with item id 0.
        screen.onContextItemSelected(AppHarness.menuItem(12, 0));
        harness.run();
        // Exactly one DOWNLOADING broadcast, then one DOWNLOADED, in that order.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events);
        File file = new File(harness.cache.getFilePath(EPISODE1));
        // The saved file holds the host's full 8044 bytes in a folder named audio.
        assertEquals(8044, file.length());
        assertTrue(file.getParent().endsWith("/audio"));
        assertTrue(harness.cache.isDownloaded(EPISODE1));
        // The row's status icon shows once the episode is in the cache.
        assertEquals(View.VISIBLE, statusIcon(screen, 0).getVisibility());
        Notification shown = progress.get(0);
        // The first progress notification names the file being written and reports progress above
        // 0.
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The cache map was saved to audio_cache.dat in the app's files folder.
        assertTrue(filesDir("audio_cache.dat").exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        // Group 11 downloads the row and then plays it.
        screen.onContextItemSelected(AppHarness.menuItem(11, 0));
        harness.run();
        assertTrue(harness.cache.isDownloaded(EPISODE1));
        assertTrue(harness.audio.isPlaying());
        assertEquals(EPISODE1, harness.audio.getCurrentItem().url);
        // Playback comes from the cached file, so the service is not streaming.
        assertFalse(harness.audio.isStreaming());
    }

    @Test
    public void streamPlaysFromTheUrlWithoutDownloading() {
        AppHarness harness = new AppHarness();
        Podcast38637 screen = Robolectric.buildActivity(Podcast38637.class).setup().get();
        harness.run();
        assertTrue(AppHarness.contextMenu(screen, 0).contains("14:Stream"));
        // Group 14 is Stream, as the menu check above shows.
        screen.onContextItemSelected(AppHarness.menuItem(14, 0));
        harness.run();
        assertTrue(harness.audio.isStreaming());
        assertFalse(harness.cache.isDownloaded(EPISODE1));
        // After streaming, the cache folder is either missing or empty.
        assertFalse(new File(harness.cache.getCacheDirectory()).exists() && new File(harness.cache.getCacheDirectory()).list().length > 0);
    }

    @Test
    public void deleteRemovesTheFileAndSaysSo() {
        AppHarness harness = new AppHarness();
        Podcast38637 screen = Robolectric.buildActivity(Podcast38637.class).setup().get();
        harness.run();
        // The episode is first downloaded with group 12 so there is a file to delete.
        screen.onContextItemSelected(AppHarness.menuItem(12, 0));
        harness.run();
        File file = new File(harness.cache.getFilePath(EPISODE1));
        assertTrue(file.exists());
        // Once the episode is downloaded, the row's menu offers Delete under group 19.
        assertTrue(AppHarness.contextMenu(screen, 0).contains("19:Delete"));
        screen.onContextItemSelected(AppHarness.menuItem(19, 0));
        harness.run();
        assertFalse(file.exists());
        assertFalse(harness.cache.isDownloaded(EPISODE1));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
        // Released once the cancel has been sent, letting the server write again while the
        // downloader is mid-transfer.
        CountDownLatch cancelled = new CountDownLatch(1);
        // A one-shot server on a free port acts as a slow host. It announces 100000 bytes, sends
        // 1000 of them, and then waits.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread slow = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    InputStream in = socket.getInputStream();
                    // Reads until a newline with nothing more buffered, taken as the end of the
                    // request headers.
                    while (in.read() != '\n' || in.available() > 0) { }
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 100000\r\n\r\n".getBytes("US-ASCII"));
                    out.write(new byte[1000]);
                    out.flush();
                    cancelled.await();
                    // After the cancel, more data and a pause keep the connection open while the
                    // downloader stops.
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception e) {
                    // the downloader hung up
                }
            });
            slow.start();
            AppHarness harness = new AppHarness();
            String url = "http://localhost:" + server.getLocalPort() + "/slow.wav";
            // No screen is built here; the cache is switched to audio_cache.dat and the download
            // is requested directly.
            harness.cache.switchCache("audio_cache.dat");
            harness.cache.downloadItem(url, false);
            Intent download;
            // Started services are delivered one at a time until the FileDownloader intent has
            // gone out, so the download is running without run() waiting for it to end.
            do {
                download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                harness.deliver(download);
            } while (!download.getComponent().getClassName().equals(FileDownloader.class.getName()));
            // While in progress the downloader writes to the target path plus .part.
            String part = download.getStringExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH") + ".part";
            // Waits up to about 4 s (200 × 20 ms) for the partial file to appear.
            for (int i = 0; i < 200 && !new File(part).exists(); i++) Thread.sleep(20);
            assertTrue(new File(part).exists());
            // Idling the main looper lets the DOWNLOADING status reach the cache.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, harness.cache.getItemStatus(url));
            // The cancel starts another service intent, delivered by hand before the server is
            // released.
            harness.cache.cancelDownload(url);
            harness.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            cancelled.countDown();
            harness.run();
            // The item ends CANCELLED, the .part file is gone and nothing counts as downloaded.
            assertEquals(CacheItem.CacheItemStatus.CANCELLED, harness.cache.getItemStatus(url));
            assertFalse(new File(part).exists());
            assertFalse(harness.cache.isDownloaded(url));
        }
    }

    @Test
    public void theCacheSurvivesARestartAndTakesInTheScreensOwnCacheFile() throws Exception {
        // A separate cache file named for Podcast38639, holding a saved position of 4200 for
        // episode2.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setPosition(AppHarness.HOST + "episode2.wav", 4200);
        try (OutputStream out = new FileOutputStream(filesDir("Podcast38639_cache.dat"))) {
            own.writeTo(out);
        }
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        // The screen's own file was taken into the shared cache and removed.
        assertFalse(filesDir("Podcast38639_cache.dat").exists());
        screen.onContextItemSelected(AppHarness.menuItem(12, 0));
        harness.run();
        // Closing ends both services as a restart would, so the next harness and screen read the
        // cache back from disk.
        harness.close();

        harness = new AppHarness();
        screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        assertTrue(harness.cache.isDownloaded(EPISODE1));
        assertEquals(View.VISIBLE, statusIcon(screen, 0).getVisibility());
        // Both the download and the position merged from the screen's file survived the restart.
        assertEquals(4200, harness.cache.getCacheIndex(AppHarness.HOST + "episode2.wav"));
    }

    @Test
    public void failedDownloadsAreReportedAndNoNetworkRefusesThem() {
        AppHarness harness = new AppHarness();
        Podcast38637 screen = Robolectric.buildActivity(Podcast38637.class).setup().get();
        harness.run();
        // missing.wav is not on the host, so the download ends in ERROR with a toast naming the
        // 404.
        harness.cache.downloadItem(AppHarness.HOST + "missing.wav", false);
        harness.run();
        assertEquals(CacheItem.CacheItemStatus.ERROR, harness.cache.getItemStatus(AppHarness.HOST + "missing.wav"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        // The host root answers with HTML, and the toast names that content type.
        harness.cache.downloadItem(AppHarness.HOST, false);
        harness.run();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("text/html"));

        // With no network, downloadItem returns false at once, the status stays NONE and no
        // download notification appears.
        AppHarness.setNetwork(-1);
        assertFalse(harness.cache.downloadItem(EPISODE1, false));
        assertEquals(CacheItem.CacheItemStatus.NONE, harness.cache.getItemStatus(EPISODE1));
        assertNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadedTracksStayDownloadedOffline() {
        // Both screens run the same sequence: download on Wi-Fi, close, go offline, restart, then
        // check that the file still counts as downloaded.
        for (Class<?> type : new Class<?>[] {Podcast38639.class, Podcast38637.class}) {
            AppHarness.setNetwork(ConnectivityManager.TYPE_WIFI);
            AppHarness harness = new AppHarness();
            AndromoActivity screen = Robolectric.buildActivity(type.asSubclass(AndromoActivity.class)).setup().get();
            harness.run();
            screen.onContextItemSelected(AppHarness.menuItem(12, 0));
            harness.run();
            harness.close();
            // A run after close drains any work still queued.
            harness.run();
            AppHarness.setNetwork(-1);
            harness = new AppHarness();
            // This screen is built only for its startup effects; going offline must not mark the
            // cached file as lost.
            Robolectric.buildActivity(type.asSubclass(AndromoActivity.class)).setup();
            harness.run();
            assertTrue(type.getSimpleName(), harness.cache.isDownloaded(EPISODE1));
        }
    }
}
