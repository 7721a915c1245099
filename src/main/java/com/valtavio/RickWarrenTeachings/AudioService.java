/*
 * Keeps one MediaPlayer for the current item of a Playlist. A PLAY either starts a track at once
 * or, when the named list is not held yet, records a pending play and fires the list's load
 * PendingIntent, continuing when the list arrives through setPlaylist or onPlaylistLoaded.
 * startItem picks an asset, a downloaded cache file, a local file or a network stream, prepares it
 * asynchronously and starts it in onPrepared, and onCompletion advances according to the repeat
 * mode. Resume positions and statuses are written to the cache map registered as audio_cache.dat.
 * Every state change is broadcast locally and mirrored into the playlist, and the notification's
 * buttons send the same actions back to onStartCommand.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, as a foreground service. Started with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, bound by the podcast screens, and reports its
 * state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.valtavio.RickWarrenTeachings.audio.action.";
    private static final String BROADCAST = "com.valtavio.RickWarrenTeachings.broadcast.";
    private static final String EXTRA = "com.valtavio.RickWarrenTeachings.extra.";

    /**
     * Set in onCreate and cleared in onDestroy, so static callbacks from playlist workers can
     * reach the live service; null when none is running.
     */
    private static volatile AudioService runningInstance;

    /**
     * Updated only by intents that carry PLAYER_TYPE, and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;

    /**
     * These four fields are volatile so bound clients on other threads read the latest value.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile boolean streaming;
    private MediaPlayer player;
    /**
     * Milliseconds to seek to once prepared; onPrepared seeks only for values above 0 and then
     * resets it to -1.
     */
    private int startPosition = -1;
    /**
     * Loaded from preferences in onCreate and written into the playlist before each advance.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean playlistActive;
    private String lastError;
    /**
     * Counted up on each bind but reset to 0 on any unbind; STOP ends the service only at 0.
     */
    private int boundClients;

    // A PLAY for a playlist this service doesn't hold yet.
    private String pendingPlaylistId;
    /**
     * -1 in either field means no index or seek was requested.
     */
    private int pendingIndex = -1;
    private int pendingSeek = -1;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the position once a second while playing, and stops rescheduling itself as soon
     * as the state is anything else.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * These action strings also build the notification buttons' PendingIntents, so a button press
     * arrives back here through onStartCommand.
     */
    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list; a current track goes on playing. A play waiting for this list runs now.
     */
    void setPlaylist(Playlist list) {
        playlist = list;
        // The pending play runs only for the same id and a non-empty list; any other list is just
        // stored.
        if (list != null && pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.size() > 0) {
            runPendingPlay();
        }
    }

    void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True when the service runs idle: no track preparing, playing or paused.
     */
    boolean isStarted() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // A paused stream reports false, as does a stream that has stopped.
        return streaming && (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing);
    }

    boolean isTrackLoaded() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    String getNowPlayingText() {
        // Text priority: the playing title, then the title of a play waiting for its list, then
        // the last error, then the no-track string.
        if (currentItem != null && playbackState != PlaybackState.Stopped) return currentItem.title;
        if (pendingPlaylistId != null && pendingTitle != null) return pendingTitle;
        if (lastError != null) return lastError;
        return getString(R.string.no_track);
    }

    int getPosition() {
        // -1 whenever no prepared player exists, including while preparing.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    void seekTo(int ms) {
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            player.seekTo(ms);
        } else {
            // Kept for onPrepared; a later startItem overwrites it with its own seek.
            startPosition = ms;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // The service keeps the mode as well, because the playlist can be replaced and
        // onCompletion copies the mode into the new list.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the answer is SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager's worker when it has loaded a list: a play waiting for it runs.
     */
    static void onPlaylistLoaded(final Playlist list) {
        if (list == null) return;
        // Posting to the main looper keeps pending-play state on the main thread; a list whose id
        // differs from pendingPlaylistId is ignored, so an unrelated load never replaces the
        // current list.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningInstance;
                if (service != null && list.id != null && list.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(list);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker with the list it has expanded: as with a loaded list,
     * a play waiting for it runs.
     */
    static void onPlaylistExpanded(Playlist list) {
        onPlaylistLoaded(list);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // An unknown stored name falls back to OFF instead of stopping the service.
        String mode = getSharedPreferences("com.valtavio.RickWarrenTeachings.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        try {
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        // Notification channels exist only from Android O, where the foreground notification needs
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        boundClients++;
        // Each bind gets a new binder wrapping this service.
        return new CacheServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClients = 0;
        // Returning false means later binds come through onBind again, not onRebind.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing; START_NOT_STICKY keeps the system from restarting
        // the service with a null intent after it is killed.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
            // Bound screens keep the service alive after STOP.
            if (boundClients == 0) {
                stopSelf();
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.size() > 0) {
                // The result of advance is not checked; whatever index the list now holds is
                // started from the beginning.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startItem(playlist.getCurrentIndex(), -1);
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                startItem(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // For example, while list "A" plays, a PLAY for "B" is stored as pending and the current
        // player keeps running until "B" arrives and startItem replaces it.
        if (id != null && (playlist == null || !id.equals(playlist.id) || playlist.size() == 0)) {
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingSeek = seek;
            pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent nothing will deliver the list, so the play is dropped at once.
            if (loadIntent == null) {
                pendingPlaylistId = null;
                setState(PlaybackState.Stopped);
                return;
            }
            listenForLoadFailure(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
            // Going foreground before sending the load intent keeps the service alive while the
            // list loads.
            startForeground(R.id.audio_player_notification, buildNotification());
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can never load the list, so the pending play is
                // dropped.
                dropPendingPlay();
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) return;
        // An invalid index falls back to the current index, or else 0; for example, -1 with
        // current index 3 plays track 3.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The same track, already loaded, is not restarted: a paused one seeks if asked and
        // resumes, and a preparing or playing one is left alone.
        if (player != null && AudioItem.isSame(item, currentItem) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                if (seek >= 0) {
                    player.seekTo(seek);
                }
                resume();
            }
            return;
        }
        startItem(index, seek);
    }

    private void listenForLoadFailure(String prefix) {
        // Only one failure receiver is kept at a time; with no prefix a failed load goes
        // unnoticed.
        if (pendingReceiver != null || prefix == null) return;
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dropPendingPlay();
            }
        };
        // Any PLAYLIST_NOT_LOADED or ERROR broadcast under the manager's prefix drops the pending
        // play.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pendingReceiver, filter);
    }

    /**
     * Leaves the playback state alone; dropPendingPlay adds the stop and removes the notification.
     */
    private void clearPendingPlay() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    private void dropPendingPlay() {
        clearPendingPlay();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void runPendingPlay() {
        // An invalid pending index falls back to 0.
        int index = playlist.isValidIndex(pendingIndex) ? pendingIndex : 0;
        int seek = pendingSeek;
        // Cleared before startItem so a later setPlaylist with the same list cannot start the play
        // a second time.
        clearPendingPlay();
        startItem(index, seek);
    }

    private void startItem(int index, int seek) {
        // The old player and the position updater are released before anything else, even when the
        // new index turns out to be invalid.
        releasePlayer();
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        currentItem = item;
        lastError = null;
        // Seek and error are reset for the new track; a seek of -1 starts from the beginning.
        startPosition = seek;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The same file name keys the cache map in storePosition and setCacheStatus.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // Source order: an asset, under the playlist's audioFolder when set ("talk.mp3" with
            // folder "audio" opens "audio/talk.mp3"); then a downloaded cache file that still
            // exists on disk; then a local path, with a file: url turned into a path; otherwise
            // the url is streamed.
            if (item.isAsset()) {
                String folder = list.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed as soon as the data source is set.
                afd.close();
            } else if (cache != null && cache.isDownloaded(item.url) && new File(cache.getFilePath(item.url)).exists()) {
                player.setDataSource(cache.getFilePath(item.url));
            } else if (item.isLocalFile()) {
                player.setDataSource(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // Only urls already in the cache map get a status, since setCacheStatus never creates
            // an entry.
            setCacheStatus(item, streaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
            Intent trackChanged = broadcastIntent("TRACK_CHANGED");
            trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(trackChanged);
            broadcastManager.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
            setState(PlaybackState.Preparing);
            startForeground(R.id.audio_player_notification, buildNotification());
            ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Preparation continues in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures during setup go through onError for the same release, message and Stopped
            // state.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp != player) return;
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = -1;
        player.start();
        setState(PlaybackState.Playing);
        // Removing first keeps only one updater chain running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem item = currentItem;
        if (item != null) {
            // A finished track's position is stored as -1 so it is not resumed near its end.
            storePosition(item, -1);
            setCacheStatus(item, CacheItem.CacheItemStatus.STOPPED);
        }
        Playlist list = playlist;
        // No list stops playback; ONE_TRACK restarts the same index; otherwise the list advances
        // and, when it has nowhere to go, playback ends and the notification goes away.
        if (list == null) {
            stop();
        } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startItem(list.getCurrentIndex(), -1);
        } else {
            // Copied in so the advance honours the service's current repeat mode.
            list.repeatMode = repeatMode;
            if (list.advance(Playlist.AdvanceReason.COMPLETED)) {
                startItem(list.getCurrentIndex(), -1);
            } else {
                releasePlayer();
                setState(PlaybackState.Stopped);
                stopForeground(true);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true below tells MediaPlayer the error is handled, so onCompletion is not
        // called as well.
        releasePlayer();
        AudioItem item = currentItem;
        // The message stays in the now-playing text until the next startItem clears it.
        lastError = getString(R.string.error_playing_track, (item != null) ? item.title : "");
        Intent error = broadcastIntent("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", lastError);
        broadcastManager.sendBroadcast(error);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking losses are ignored, and regaining focus never resumes playback on its own.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }

    private void pause() {
        // A preparing or stopped player is left alone.
        if (playbackState != PlaybackState.Playing) return;
        player.pause();
        storePosition(currentItem, player.getCurrentPosition());
        setCacheStatus(currentItem, CacheItem.CacheItemStatus.PAUSED);
        setState(PlaybackState.Paused);
        // The service leaves the foreground but keeps the notification, which is rebuilt as
        // dismissable with a Play button.
        stopForeground(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, buildNotification());
    }

    private void resume() {
        // Reached only from play() for the same paused track, so player is set.
        player.start();
        setCacheStatus(currentItem, streaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_player_notification, buildNotification());
        handler.post(positionUpdater);
    }

    private void stop() {
        // The pending play is dropped too, so a list arriving later does not start playing.
        clearPendingPlay();
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            // The position is saved only while the player has one.
            storePosition(currentItem, player.getCurrentPosition());
        }
        if (currentItem != null && playbackState != PlaybackState.Stopped) {
            setCacheStatus(currentItem, CacheItem.CacheItemStatus.STOPPED);
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        // Every release also stops the position broadcasts.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void storePosition(AudioItem item, int ms) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Live items get no stored position; unlike setCacheStatus, this creates the entry when it
        // is missing.
        if (cache != null && item != null && !item.streamType.isLive()) {
            cache.setPosition(item.url, ms);
        }
    }

    private void setCacheStatus(AudioItem item, CacheItem.CacheItemStatus status) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // contains is checked first because setStatus would otherwise create an entry.
        if (cache != null && item != null && !item.streamType.isLive() && cache.contains(item.url)) {
            cache.setStatus(item.url, status);
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            // Mirrored into the playlist so screens reading it see the same state.
            list.playbackState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private NotificationCompat.Action action(int icon, String title, String action) {
        // Each action's hashCode serves as its own request code, so the four button PendingIntents
        // do not replace each other.
        PendingIntent intent = PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(icon, title, intent);
    }

    private android.app.Notification buildNotification() {
        Playlist list = playlist;
        Intent content = null;
        // The playlist may name an episode screen to open at the current track with
        // fromNotification set; if the name is missing or fails to load, the app's launch intent
        // is used instead.
        if (list != null && list.episodeClassName != null && list.episodeClassName.length() > 0) {
            try {
                content = new Intent(this, Class.forName(list.episodeClassName));
                content.putExtra("TRACK_INDEX", list.getCurrentIndex());
                content.putExtra("fromNotification", true);
            } catch (ClassNotFoundException e) {
                content = null;
            }
        }
        if (content == null) {
            content = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (content != null) {
            // NEW_TASK is needed to start an activity from a service's notification, and CLEAR_TOP
            // reuses a screen that is already in the task.
            content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A paused notification is not ongoing and shows Play in place of Pause.
        boolean paused = playbackState == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText((list != null && list.title != null) ? list.title : getString(R.string.app_name))
                .setOngoing(!paused)
                .setShowWhen(false)
                .addAction(action(android.R.drawable.ic_media_previous, getString(R.string.button_previous), getPreviousAction()))
                .addAction(paused ? action(android.R.drawable.ic_media_play, getString(R.string.button_play), getPlayAction())
                        : action(android.R.drawable.ic_media_pause, getString(R.string.button_pause), getPauseAction()))
                .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.button_stop), getStopAction()))
                .addAction(action(android.R.drawable.ic_media_next, getString(R.string.button_next), getNextAction()));
        if (content != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, content, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            // The resume position is saved before the player is released.
            storePosition(currentItem, player.getCurrentPosition());
        }
        clearPendingPlay();
        releasePlayer();
        stopForeground(true);
        // Only this instance clears the reference, so a newer instance that is already registered
        // is not erased.
        if (runningInstance == this) {
            runningInstance = null;
        }
        super.onDestroy();
    }
}
