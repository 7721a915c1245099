/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a saved playlist, checks
 * its age and stores it in the static currentPlaylist. An EXPAND rebuilds currentPlaylist with
 * tracks from four string-array resources. A SAVE writes currentPlaylist to a file, so EXPAND and
 * SAVE rely on an earlier LOAD or setCurrentPlaylist. Each status change goes into a volatile
 * field and into a private preferences file, where the static status helpers read it from other
 * components. A CANCEL is acted on in onStartCommand, ahead of the queue, by flagging the active
 * loader and expander.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for building playlists in the background.
 * <br/>Loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Podcast38639_PlaylistManager extends IntentService {
    private final static String PREFIX = "com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus persists the status under STATUS_KEY;
     * the static getStatus reads it back from there.
     */
    private final static String PREFS_NAME = "com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.valtavio.RickWarrenTeachings.PlaylistManager.extra.";
    private final static String STATUS_KEY = "STATUS";

    static public String getPrefix() { return PREFIX; }

    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast." + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast." + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = PREFIX + "broadcast." + "ERROR";

    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds the loader of the current LOAD or SAVE. onStartCommand and onDestroy read it on the
     * main thread while the worker replaces it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared. It therefore stays true for the
     * life of this service instance, and every later LOAD or EXPAND that this instance handles
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; the NOT_LOADED and error broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38639_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the named playlist file and returns it only when it is fresh enough; otherwise it
     * returns null and the status says why. The age is measured from a time taken just before the
     * read. With maxAgeMillisecs of one day (86,400,000), a file stamped 90,000,000 ms earlier is
     * STALE and one stamped 1,000 ms earlier is FRESH. A file stamped in the future gives a
     * negative age and is also STALE, while a max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long lastUpdatedMillisecs = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled or failed read leaves the status at its previous value and returns
                // null.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillisecs = lastUpdatedMillisecs - playlistLoader.timestampMillisecs;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the loaded playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch: FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when none was ever stored.
     * A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusPref = preferences.getString(STATUS_KEY, result.name());
            result = PlaylistStatus.valueOf(statusPref);
        }
        return result;
    }

    public Podcast38639_PlaylistManager() {
        // The string names the single worker thread on which all requests queue.
        super("Podcast38639_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any request is handled, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, an unfinished load is flagged cancelled unless the status is SAVING; in
        // that case playlistLoader holds the writer that savePlaylist is using.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // In a LOAD, a null or empty filename fails at once with ERROR_LOADING. Otherwise the
            // result becomes currentPlaylist and is broadcast as LOADED, or it is broadcast as
            // NOT_LOADED with the status, such as STALE or NOT_FOUND, naming the reason.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a saved playlist older than one day counts as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A CANCEL can arrive from onStartCommand while loadPlaylist runs. Any cancel
                    // flag wins over the result, which gives CANCELLED_LOADING and an error
                    // broadcast.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null)
                            {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            if (broadcastIntent != null)
                            {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    String playlistId = playlistToExpand.id;
                    // All four resource ids must be passed, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expansion is honoured only when the filename is not empty. A
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and description;
                            // the lines that follow carry over the rest of its metadata before the
                            // tracks are appended.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.description);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.image = playlistToExpand.image;
                                playlistExpander.summary = playlistToExpand.summary;
                                playlistExpander.link = playlistToExpand.link;
                                playlistExpander.title = playlistToExpand.title;
                                Playlist.PlaylistBuilder builder = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                                playlist = builder.build();
                            }
                        }
                    }
                    // A cancel that reached the expander during the build wins over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the built playlist before currentPlaylist is
                        // replaced by it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        if (broadcastIntent != null)
                        {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save uses the expanded playlist directly, so the file holds what was
                        // just broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A SAVE writes whatever currentPlaylist holds; with no playlist loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so any component can use them without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null or the filename is
     * null or empty. Otherwise it writes through a new loader that also becomes playlistLoader,
     * and onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist _playlist, String filename)
    {
        if (_playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(_playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * Updates the field and persists the name synchronously with commit, so a getStatus call made
     * afterwards from another component already sees it.
     */
    private void setStatus(PlaylistStatus _status)
    {
        status = _status;
        putStatus(STATUS_KEY, status);
    }

    private LocalBroadcastManager localBroadcastManager;

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        if (broadcastIntent != null)
        {
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void putStatus(String key, PlaylistStatus _status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name and adds the filename and playlist id only when they are
     * given, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        if (broadcastIntent != null)
        {
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            if (playlistId != null)
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
