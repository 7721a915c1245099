/*
 * Opens the track-info dialog and the set-as-sound actions through context menu selections on the
 * podcast screens, then reads what they show: dialog fields, toasts, started activities,
 * permission requests and local broadcasts. On-demand tags come from metadata registered on the
 * Robolectric retriever shadow. Live-stream status comes either from the harness host or from a
 * local HttpServer serving a non-status page. MetadataTask.parse is also checked directly on
 * status-page bodies. Menu entries that are switched off are turned on through reflection on their
 * flag fields before their handlers are called.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info (context group 6, dialogs 2 and 3) and setting a track as a sound (groups 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    /**
     * The on-demand track served by the harness host; tag metadata is registered against this URL.
     */
    private static final String EPISODE1 = AppHarness.HOST + "episode1.wav";

    /**
     * A hidden field reads as "", so an expected "" passes whether the view is hidden or visible
     * but empty.
     */
    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Podcast38637 showing a saved list of one live stream. */
    private static Podcast38637 liveScreen(AppHarness harness, String url) throws Exception {
        // The list is written before the screen is built so that the screen's startup loads this
        // single live track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast38637/podcast_playlist_0", "");
        builder.addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {"Live"}, new String[] {"live"});
        new Playlist.PlaylistLoader(builder.build()).write(RuntimeEnvironment.getApplication(), "Podcast38637_playlist.json");
        Podcast38637 screen = Robolectric.buildActivity(Podcast38637.class).setup().get();
        harness.run();
        return screen;
    }

    @Test
    public void anOnDemandTrackShowsItsTags() {
        // The retriever shadow returns these values only for a data source that matches, here the
        // URL with an empty header map.
        DataSource source = DataSource.toDataSource(EPISODE1, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Pastor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Series");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        screen.onContextItemSelected(AppHarness.menuItem(6, 0));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // A ProgressDialog is shown first while the tags are read. The info dialog only replaces
        // it after the harness has run.
        assertTrue(shown.get(shown.size() - 1) instanceof ProgressDialog);
        harness.run();
        // The title comes from the playlist entry, not from the "Tagged title" tag, while artist,
        // album and year come from the tags.
        assertEquals("Living on purpose", text(R.id.title_text));
        assertEquals("Pastor", text(R.id.artist_text));
        assertEquals("Series", text(R.id.album_text));
        assertEquals("2024", text(R.id.year_text));
        assertEquals("Why you are here", text(R.id.description_text));
    }

    @Test
    public void aTagReadThatFailsShowsNoTagsAndAnEmptyRequestSaysSo() {
        // Every tag read for this source throws, so the tag fields stay blank while the playlist's
        // description is still shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE1, new HashMap<>()), new IllegalArgumentException("bad"));
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        screen.onContextItemSelected(AppHarness.menuItem(6, 0));
        harness.run();
        assertEquals("", text(R.id.artist_text));
        assertEquals("Why you are here", text(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Opening dialog 3 directly, with no track-info request made, gives the
        // unable_to_get_track_info toast instead of a dialog.
        screen.showDialog(3);
        harness.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        AppHarness harness = new AppHarness();
        Podcast38637 screen = liveScreen(harness, AppHarness.HOST + "live");
        screen.onContextItemSelected(AppHarness.menuItem(6, 0));
        harness.run();
        // The title joins the track title with the song named by the host's status page. The
        // status field lists online state, listener counts and bitrate.
        assertTrue(text(R.id.title_text), text(R.id.title_text).startsWith("Radio") && text(R.id.title_text).endsWith("Morning Talk, Part 1"));
        String status = text(R.id.shoutcast_text);
        assertTrue(status, status.contains("Online") && status.contains("Listeners: 3 / 7") && status.contains("Peak listeners: 10")
                && status.contains("Max listeners: 100") && status.contains("128 kbps"));
    }

    @Test
    public void aReplyThatIsNoStatusPageShowsEmptyStatistics() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The body is valid HTML but not a comma-separated status line, so the track keeps its
            // plain title and the status field is empty.
            byte[] body = "<html><body>Welcome to the radio</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppHarness harness = new AppHarness();
            Podcast38637 screen = liveScreen(harness, "http://localhost:" + server.getAddress().getPort() + "/live");
            screen.onContextItemSelected(AppHarness.menuItem(6, 0));
            harness.run();
            assertEquals("Radio", text(R.id.title_text));
            assertEquals("", text(R.id.shoutcast_text));
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block does it even
            // when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void statusPagesAreParsedOrRefused() {
        // The fields are current listeners, online status, peak, maximum, total and bitrate, in
        // that order. Everything after the sixth comma is kept whole as the song, commas included.
        // Upper-case tags are accepted as well.
        DownloadResult result = MetadataTask.parse("<HTML><BODY>5,0,9,50,6,64,Song, with, commas</BODY></HTML>");
        assertEquals(5, result.currentListeners);
        assertEquals(0, result.onlineStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(6, result.totalListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Song, with, commas", result.getNowPlaying());
        // Three fields, or fields that are not numbers, make parse return null.
        assertEquals(null, MetadataTask.parse("<html><body>5,1,9</body></html>"));
        assertEquals(null, MetadataTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    /**
     * Looks the field up on the object's own runtime class with getDeclaredField, so the flag must
     * be declared in that screen class and not in a superclass.
     */
    private static void enable(Object screen, String flag) throws Exception {
        java.lang.reflect.Field field = screen.getClass().getDeclaredField(flag);
        field.setAccessible(true);
        field.set(screen, true);
    }

    @Test
    public void aTrackBecomesTheNotificationSoundOnceAllowed() throws Exception {
        AppHarness harness = new AppHarness();
        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        // the menu entries are switched off in this build; switched on, their handlers work as follows
        enable(screen, "notificationMenuEnabled");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the handler first asks for it. Its positive button opens
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(AppHarness.menuItem(2, 2));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once WRITE_SETTINGS is allowed, the next check is storage, so the same selection now
        // requests WRITE_EXTERNAL_STORAGE.
        screen.onContextItemSelected(AppHarness.menuItem(2, 2));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        List<String> results = new ArrayList<>();
        // Both receivers add to one list, so the single-entry assertion below shows that
        // RINGTONE_SET arrived with no error message and that no ERROR broadcast was sent.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction() + " " + intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE"));
            }
        }, AppHarness.filter("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_SET"));
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction() + " " + intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE"));
            }
        }, AppHarness.filter("com.valtavio.RickWarrenTeachings.SetRingtoneService.ERROR"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onContextItemSelected(AppHarness.menuItem(2, 2));
        harness.run();
        assertEquals(List.of("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_SET null"), results);
        // Reading the new default notification sound back through the content resolver checks that
        // a complete 8044-byte file was stored, not just the setting.
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (java.io.InputStream in = screen.getContentResolver().openInputStream(sound)) {
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void soundsAreRefusedForLiveStreamsNoStorageOrNoPhone() throws Exception {
        AppHarness harness = new AppHarness();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Podcast38637 live = liveScreen(harness, AppHarness.HOST + "live");
        enable(live, "alarmSoundEnabled");
        // Group 3 (alarm sound) on a live stream is refused with a toast naming the sound type.
        live.onContextItemSelected(AppHarness.menuItem(3, 0));
        assertEquals(live.getString(R.string.unable_to_set_live_stream, live.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        Podcast38639 screen = Robolectric.buildActivity(Podcast38639.class).setup().get();
        harness.run();
        enable(screen, "ringtoneMenuEnabled");
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With storage mounted but no phone, group 1 (ringtone) is refused with the Wi-Fi toast.
        screen.onContextItemSelected(AppHarness.menuItem(1, 2));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // The phone type is still NONE here, yet the storage toast appears, so the storage check
        // runs before the phone check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(AppHarness.menuItem(1, 2));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
