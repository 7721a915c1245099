/*
 * Test helper that stands up the app's service side inside Robolectric. The constructor starts or
 * reuses an external podcast host process on port 8765 and clears state left by earlier tests. It
 * also makes AsyncTasks run inline, fakes media playback, and creates AudioService and
 * AudioCacheService so that binds to them reach these instances. run() then pumps the main looper
 * and passes each started-service intent to deliver(). deliver() builds IntentServices fresh and
 * reuses other services from the map. Each test builds the harness before any screen, so the
 * screens' binds find the registered services.
 */
package com.valtavio.RickWarrenTeachings;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part under Robolectric: the stand-in podcast host, the two bound services, and the
 * started services, which Robolectric does not run by itself.
 */
final class AppHarness {
    /**
     * Base url of the local podcast host; 8765 is the same port that hostUp probes.
     */
    static final String HOST = "http://localhost:8765/";

    /** The media player the service created last. */
    static ShadowMediaPlayer player;

    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Service instances by class. deliver() reuses these, and downloading() reads the
     * FileDownloader entry.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHarness() {
        startPodcastHost();
        resetLocalBroadcasts();
        // AsyncTasks run on the calling thread, so their results land during run() instead of on a
        // separate thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 60-second duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new player's shadow is kept in the static player so tests can fire its listeners.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Registers null under "audio_cache.dat", the same name getCache is called with, before
        // the services are created.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Both playlist managers start empty, so no list from an earlier test carries over.
        Podcast38637_PlaylistManager.setCurrentPlaylist(null);
        Podcast38639_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class, audio);
        services.put(AudioCacheService.class, cache);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Binds to AudioService by component get the binder of this instance.
        app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
        Intent cacheStart = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.START", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        // Binds to AudioCacheService are answered for this exact START intent and component.
        app.setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(cacheStart));
    }

    /** Drops the receivers that earlier tests' screens and services left registered. */
    private static void resetLocalBroadcasts() {
        try {
            // The support library keeps its singleton in the private static mInstance. Nulling it
            // makes the next getInstance build a fresh manager without the old receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the active network: a ConnectivityManager type, or -1 for none. */
    static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type clears the active network; otherwise a connected network of that type
        // becomes active.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Ends both services, as a restart of the app would. */
    void close() {
        // Only onDestroy is called; a new harness is needed to get new service instances.
        audio.onDestroy();
        cache.onDestroy();
    }

    /** Starts the stand-in host once per test JVM; its pid is kept where every sandbox sees it. */
    static synchronized void startPodcastHost() {
        // A host already answering on the port is reused as is.
        if (hostUp()) return;
        try {
            // The host is a single-file Java source launched with this JVM's own java binary, and
            // its output goes into the test output.
            Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/podcast-host/PodcastHost.java").inheritIO().start();
            // A system property is visible to every test in this JVM, which is how stopPodcastHost
            // finds the pid later.
            System.setProperty("podcast.host.pid", Long.toString(host.pid()));
            // The host process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
            // Waits up to 200 × 50 ms, about 10 s, for the port to answer, then returns without an
            // error either way.
            for (int i = 0; i < 200 && !hostUp(); i++) Thread.sleep(50);
        } catch (Exception e) {
            throw new AssertionError("podcast host did not start", e);
        }
    }

    /** Makes the host unreachable until the next startPodcastHost(). */
    static void stopPodcastHost() throws InterruptedException {
        // Throws NumberFormatException if the pid property was never set, that is, if this JVM did
        // not start the host.
        ProcessHandle.of(Long.parseLong(System.getProperty("podcast.host.pid"))).ifPresent(ProcessHandle::destroy);
        // Waits up to about 10 s for the port to stop answering.
        for (int i = 0; i < 200 && hostUp(); i++) Thread.sleep(50);
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Intent matching needs every category of the intent in the filter, so receivers of
        // intents carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static MenuItem menuItem(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    /** The "group:title" of each item that onCreateItemContextMenu adds for a row. */
    static List<String> contextMenu(PlaylistAdapter.ContextMenuCreator screen, int position) {
        List<String> items = new ArrayList<>();
        // A dynamic proxy implements ContextMenu and records only four-argument add calls,
        // resolving the last argument as a string resource. For example, group 12 with title
        // "Download" is recorded as "12:Download". Every other call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        items.add(args[0] + ":" + RuntimeEnvironment.getApplication().getString((Integer) args[3]));
                    }
                    return null;
                });
        screen.onCreateItemContextMenu(menu, position);
        return items;
    }

    private static boolean hostUp() {
        // Any failure to connect counts as down; the socket is closed at once on success.
        try (Socket socket = new Socket("localhost", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs started services and the main looper until nothing is left to do. */
    void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Stops after five quiet rounds in a row with no download running, or after 500 rounds in
        // any case. A quiet round has no started service waiting. Each such round advances the
        // looper by 100 ms of fake time and sleeps 20 ms of real time so background threads can
        // progress. With nothing pending it returns after five rounds, about 100 ms of real time.
        for (int quiet = 0, rounds = 0; (quiet < 5 || downloading()) && rounds < 500; rounds++) {
            Intent intent = app.getNextStartedService();
            if (intent != null) {
                deliver(intent);
                // A delivered intent resets the quiet count, since it can start more work.
                quiet = 0;
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A service started during the idle also resets the count.
            quiet = app.peekNextStartedService() == null ? quiet + 1 : 0;
        }
    }

    private boolean downloading() {
        Service downloader = services.get(FileDownloader.class);
        // A downloader counts as running until it calls stopSelf, which Robolectric records on its
        // shadow.
        return downloader != null && !shadowOf(downloader).isStoppedBySelf();
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            // The target class comes from the intent's explicit component; an intent without one
            // fails here.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // IntentServices are built fresh for each intent and handle it synchronously on
                // this thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                return;
            }
            Service service = services.get(type);
            // each download request gets its own downloader, so run() can wait for it to stop
            if (service == null || (type == FileDownloader.class && intent.getAction() == null)) {
                // The new instance replaces the map entry, so the newest downloader is the one
                // downloading() watches.
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            // Flags and start id are always 0 here.
            service.onStartCommand(intent, 0, 0);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
