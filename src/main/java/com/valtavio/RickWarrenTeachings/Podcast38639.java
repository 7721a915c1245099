/*
 * Shows one podcast's track list and turns row taps, long-press menu choices and player buttons
 * into requests to AudioService, AudioCacheService, SetRingtoneService and the playlist manager
 * service. The playlist is either built at once from resource arrays or loaded and expanded by the
 * manager. In that second case, the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand it to
 * refreshAdapter, which fills the RecyclerView and may start an auto-play. onStart binds both
 * services and registers four local broadcast receivers; onStop unbinds them, unregisters the
 * receivers and clears cacheService. CacheSyncTask reconciles cache entries with files on disk and
 * with the player's state in the background, and a two-dialog flow fetches and then shows details
 * of a chosen track.
 */
package com.valtavio.RickWarrenTeachings;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements three callback interfaces so the player widgets and the adapter call straight back
 * into this screen: View.OnClickListener for the play, pause, stop, prev, next, shuffle and repeat
 * views handled in onClick, ItemClickListener for row taps in onItemClick, and ContextMenuCreator
 * for the long-press menu built in onCreateItemContextMenu.
 */
public class Podcast38639 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuCreator
{
    /**
     * -1 means not read yet. onCreate fills it once from AppStrings.getDefaultSwatchColor.
     */
    int accentColor = -1;

    /**
     * Static, so it is shared by every instance of this screen. It is only read in
     * onCreateItemContextMenu, where false hides the Download and Download and play entries
     * (groups 12 and 11) while leaving Cancel download and Stream in place.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Request codes 1, 2 and 3 double as the values kept in pendingPermissionType, so the same
     * number picks the ringtone type in setRingtoneWithPermission and in
     * onRequestPermissionsResult. They must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS_PERMISSION, because those methods and onActivityResult switch on
     * them.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = REQUEST_RINGTONE_PERMISSION + 1;
    private static final int REQUEST_ALARM_PERMISSION = REQUEST_NOTIFICATION_PERMISSION + 1;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult acts only on this value and passes every code to the superclass afterwards.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Last text handed to setTrackTitle. It is kept even when the title view cannot be found,
     * saved under StatusText in onSaveInstanceState and shown again by onCreate after recreation.
     */
    private String statusText;

    private AudioService audioService; // See audioConnection, below
    private boolean audioBound; // See audioConnection, below
    /**
     * Set before each bindService call so onStart and playTrackAt do not bind twice while a
     * connection is pending. onStop unbinds when either this or audioBound is set, because a bind
     * that has been requested must be paired with unbindService even if onServiceConnected has not
     * run yet.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService; // See cacheConnection, below
    /**
     * Set in onStart just before the cache service is both started and bound; together with
     * cacheServiceBound it decides whether onStart starts the service again and whether onStop
     * calls unbindService.
     */
    private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private CacheService playlistListener;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static helper shared by all instances; isParentReachable asks it about the parent screen,
     * passing the fixed key material.
     */
    private static MaterialChecker parentNavigator = new MaterialChecker();

    /**
     * In-process broadcast manager obtained in onCreate. All four receivers are registered on it
     * in onStart and removed in onStop, so it must be set before the first onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reference to the latest cache reconciliation pass. Both service connections and the cache
     * LOADED broadcast start a fresh task and store it here; only the task held here when onStop
     * runs gets cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * List shown by the adapter. It is built from resources, replaced by the playlist manager's
     * result, or swapped for the audio service's own instance in onServiceConnected when both
     * describe the same list, so that activity, adapter and service then share one object.
     */
    private Playlist playlist;
    /**
     * True when the tracks come from an expandable source; it picks loadPlaylist over a
     * resource-built list in onCreate and enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio service connection or refreshAdapter call with the service present
     * plays track 0. onCreate resets it to false, and it is cleared once it has been considered.
     */
    private boolean autoPlayPending;
    private boolean configChangePending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True while a refresh spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then calls showRefreshIndicator, which clears it once the spinner is in
     * place.
     */
    private boolean progressShowing;
    /**
     * Keeps the Refresh entry in the options menu. onCreate sets it for expandable playlists, and
     * it survives recreation through the NeedRefreshAction key.
     */
    private boolean refreshNeeded;

    /**
     * Carry the ringtone type (1, 2 or 3) and list position across the asynchronous steps of the
     * permission flow: the rationale dialog, the runtime permission result and the write-settings
     * screen. Both being -1 means nothing is pending, and each exit path of the flow resets them
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    /**
     * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; while false,
     * choosing one of those groups does nothing and the method still returns true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareEnabled both adds the Share entry (group 4) to each row's context menu and allows its
     * handling; shareMenuVisible decides whether the toolbar share action is kept or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves the previous value.
     */
    private int toolbarSwatch;

    private TextView currentTimeView;

    private TextView trackTitleView;

    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts the background fetch; DIALOG_TRACK_INFO shows the result and reads the trackInfo
     * fields below.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * State of the track info dialog. trackInfoShowing must be true for onPrepareDialog to fill
     * the view, and the OK button and cancel clear it. These fields go into the instance state
     * bundle and are read back in onCreate so the dialog can be refilled after recreation, with
     * trackInfoScrollY restoring the description's scroll offset.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. onSaveInstanceState
     * stores it as a parcelable and onCreate treats its return as a reason to restore the track
     * info flow. trackInfoTask is the running fetch, cancelled from the progress dialog's cancel
     * listener or in onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by the live-stream status callback on its worker thread.
     */
    volatile String downloadErrorMessage;

    /**
     * Compared with a live item's url by isNewErrorHtml; when they match, the metadata fetch is
     * skipped and the dialog opens with DownloadResult.empty(). Saved and restored with the
     * instance state.
     */
    volatile String lastErrorHtml;

    private SeekBar seekBar;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode: its text is replaced and it is shown again, so repeated
     * taps on the repeat button update a single message.
     */
    private Toast toast = null;

    /**
     * Row to play once the service and the playlist are both ready, read from the AutoPlayTrack
     * extra in onCreate; -1 means none. Whichever of onServiceConnected or refreshAdapter handles
     * it first resets it to -1, so it is considered at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Created with no looper argument while the activity is constructed, so it posts to the main
     * thread; showTrackInfo and onPrepareDialog use it to run dialog work there whichever thread
     * calls them.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    //
    // Wraps a play intent so that the cache service can start playback
    // once a download has been completed.
    //

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int reqCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        // reqCode comes from RequestCodes.nextCode in the download-and-play case. With flags 0,
        // PendingIntent.getService returns an existing PendingIntent with its old extras when the
        // request code and intent match an earlier one, so a fresh code per download keeps each
        // track index and title separate.
        return PendingIntent.getService(context, reqCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id,
     * the manager prefix, an optional title, and a PendingIntent that sends the playlist manager a
     * load request for Podcast38639_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.valtavio.RickWarrenTeachings.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", trackIndex);

        // The literal 2 is the same value this class writes to audioService.playerType and puts in
        // the START intent; all of them need to change together.
        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            // Left out when no playlist exists yet; the index and the load intent are still sent.
            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYLIST_MANAGER_PREFIX", Podcast38639_PlaylistManager.getPrefix());

        // A null or empty title adds no TITLE extra at all.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TITLE", title);

        Intent playlistLoadIntent = Podcast38639_PlaylistManager.createLoadIntent(context, "Podcast38639_playlist.json");

        // The nested load request gets its own request code from RequestCodes.nextCode, separate
        // from the outer reqCode, and travels as the PLAYLIST_LOAD_INTENT extra.
        PendingIntent playlistLoad = PendingIntent.getService(context, RequestCodes.nextCode(), playlistLoadIntent, 0);
        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYLIST_LOAD_INTENT", playlistLoad);

        return intent;
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * whichever of artist, album and date are present go in brackets, joined by commas, followed
     * by a space and the url. For example, title Ep 1 with artist Ann and no album or date gives
     * Ep 1 (Ann), then a space and the url. Without a title only the url is used, and a null item,
     * or one with neither title nor url, passes an empty string to listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDesc = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder sb;

                // Brackets are opened only when at least one of artist, album and date is
                // non-empty; a bare title goes straight to the url.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                        {
                            sb = new StringBuilder(title);
                            sb.append(", ");
                            // DateParser turns the stored date string into a Date, and DateUtils
                            // formats it for the current locale with abbreviated names and no time
                            // part.
                            sb.append(DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                            title = sb.toString();
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            sb = new StringBuilder(title);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                            title = sb.toString();
                        }
                    }
                    else if (hasYear)
                    {
                        // With neither artist nor album the date follows the opening bracket
                        // directly, without the comma used in the other two branches: Ep 1 with
                        // only a date gives Ep 1 (date).
                        sb = new StringBuilder(title);
                        sb.append(DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        title = sb.toString();
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                trackDesc = title + item.url;
            }
            else
            {
                // Without a title the url alone is used; a null or empty url leaves the
                // description empty.
                title = item.url;
                if (title != null && title.length() > 0)
                    trackDesc = item.url;
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Entry to the ringtone flow once write-settings access is known. The type and position are
     * stored first, so the rationale dialog and onRequestPermissionsResult can finish the job
     * later. If storage permission is missing, the system request is made, after an explanation
     * dialog when Android asks for one; if it is already granted, the type is mapped straight to
     * the RingtoneManager constant and applied.
     */
    private void setRingtoneWithPermission(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type itself is the request code, so
                                    // onRequestPermissionsResult can map 1, 2 or 3 back to
                                    // ringtone, notification or alarm without another lookup.
                                    ActivityCompat.requestPermissions(Podcast38639.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;

                                // The cancel button and any other button drop the pending request;
                                // the cancel listener below covers dismissal by back or by a touch
                                // outside.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                        }
                    });
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // A type other than the three request codes matches no case and only clears the
            // pending state below.
            switch (type)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast38639_playlist.json and passes a maximum
     * age in milliseconds: one day from onRestart and from a normal onCreate, and 0 while the
     * track info dialog is being restored. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On PLAYLIST_NOT_LOADED the receiver falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long ageInMillisecs)
    {
        Intent intent = new Intent("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.action.LOAD", null, this, Podcast38639_PlaylistManager.class);
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILENAME", "Podcast38639_playlist.json");
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
        startService(intent);
    }

    /**
     * Ends the fetch started in onPrepareDialog. trackInfoTask and pendingTrackItem are cleared at
     * once, before the posted work runs. A later cancel of the progress dialog then finds no task
     * and does nothing, and onSaveInstanceState no longer records a fetch in progress. The dialog
     * work is posted to the main-thread handler, so callers on any thread may use this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult stats)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, dropping its managed instance, before the
                    // result dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Both null and the DownloadResult.empty() instance, which is compared by
                    // identity, give a plain title with no listener section.
                    if (stats == null)
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else if (stats != DownloadResult.empty())
                    {
                        // When the stream reports now-playing text, it follows the item title
                        // after two line separators, for example Radio One, a blank line, then
                        // Song X; otherwise the title stands alone.
                        String nowPlaying = stats.getNowPlaying();
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = nowPlaying.length() > 0 ? item.title + newLine + newLine + stats.getNowPlaying() : item.title;
                        // Five lines built from string resources: online or offline (any non-zero
                        // onlineStatus counts as online), current and total listeners, peak,
                        // maximum and bitrate. A non-empty value here makes onPrepareDialog show
                        // the stream section.
                        trackInfoShoutcast = getString((stats.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine +
                                                 getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners) + newLine +
                                                 getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                                 getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                                 getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the stream block and the description are filled on this
                    // path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so a new description starts at the top, and
                    // trackInfoShowing must be true before showDialog because onPrepareDialog
                    // fills the view only when it is set.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); the cancel listener handles dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml; null gives false.
     * onPrepareDialog passes a live item's url and, on false, shows the dialog straight away with
     * DownloadResult.empty() instead of starting MetadataTask.
     */
    private boolean isNewErrorHtml(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * First stage of the ringtone flow when canWriteSettings is false. After confirmation, the
     * system write-settings screen opens for this package with request code 50. onActivityResult
     * then re-checks access and continues into setRingtoneWithPermission with the stored type and
     * position, which may ask for storage permission as a second stage.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.valtavio.RickWarrenTeachings"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                }
            });
    }

    /**
     * statusText is stored before the view lookup, so the text reaches the instance state even
     * when the view is absent. The view is looked up once and cached until playTrackAt or onStop
     * drops the cache.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks the row as current in the playlist. Then, only if the adapter returns an item and the
     * service is known, it hands this playlist to the service and starts a play intent for that
     * index. The item comes from the adapter, not the playlist; when either the item or the
     * service is missing, only the playlist's current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", index);

            int seekToPos;

            // A stored cache position of 0 or more is sent as SEEK_TO so playback resumes where it
            // stopped; a negative value leaves the extra out.
            if (cacheService != null)
            {
                seekToPos = cacheService.getCacheIndex(item.url);

                if (seekToPos >= 0)
                    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.SEEK_TO", seekToPos);
            }

            startService(intent);


            // Drops the cached title view so the next setTrackTitle looks it up again.
            if (trackTitleView != null)
                trackTitleView = null;

            // audioService can still be set after onServiceDisconnected has cleared audioBound; in
            // that case the play intent is also used to bind again, with audioBindRequested set
            // first so onStart does not bind a second time.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of the ringtone flow, reached once the permissions are in place. Checks run in
     * order, each failing one showing a toast and stopping: external storage is mounted, a
     * playlist is present, the position is valid and has an item, the item is not a live stream,
     * and for TYPE_RINGTONE the device has telephony. The work itself goes to SetRingtoneService
     * with the item, the playlist's audio folder and the type.
     */
    private void setAsRingtone(int position, int type)
    {
        boolean externalStorageMounted = isExternalStorageMounted();

        if (!externalStorageMounted)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null)
            {
                if (item.streamType.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    return;
                }

                // Only the phone ringtone needs telephony; notification and alarm sounds are still
                // allowed on devices without it.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the mode to the service and to the playlist, whichever are present, and writes the
     * mode name under REPEAT_MODE in a named preferences file with commit, which writes
     * synchronously. A null or empty message shows no toast: the options menu passes null, while
     * the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.valtavio.RickWarrenTeachings.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so access counts as given; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only or absent card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to label strings for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String ringtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String analyticsEventName()
    {
        // Lowercases the fixed word, giving podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. An empty shell is
     * made the manager's current playlist before the EXPAND intent is sent; it carries this
     * screen's id, manual expansion, the current shuffle mode, repeat off and the episode class.
     * The intent also asks the manager to save after expanding. The spinner shown at the end is
     * hidden by PLAYLIST_EXPANDED or by an ERROR broadcast carrying ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38639_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast38639/podcast_playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.valtavio.RickWarrenTeachings.Podcast38639_Episode";

        Podcast38639_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38639_track_files);
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.TITLES_RES_ID",  R.array.Podcast38639_track_titles);
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38639_track_descriptions);
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38639_track_types);
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILENAME", "Podcast38639_playlist.json");
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Attaches or updates the adapter with the current playlist and cache service, restores the
     * saved scroll position, then handles any pending auto-play. The adapter is created once and
     * afterwards only updated; a null cache service leaves the adapter's existing one in place.
     * Nothing runs without a RecyclerView.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Podcast38639.this, Podcast38639.this, Podcast38639.this, playlist, cacheService, R.layout.podcast_list_row_podcast38639));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }

        restoreScrollPosition();

        // Auto-play acts only when both the playlist and the service are present; otherwise the
        // request waits for onServiceConnected. It plays when the service reports isStarted, or
        // when it is paused on a different list. Example: with AutoPlayTrack 3 and the service
        // paused on this same list, nothing plays, so the paused session is left alone, but the
        // index is still reset to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStarted() ||
                    audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStarted() ||
                    audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
            }
            else
                return;

            // Reached only after one of the two auto-play branches ran, so autoPlayPending is
            // cleared once the request has been considered, whether or not it played.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the row saved under listIndex in this activity's private preferences,
        // defaulting to row 0; nothing scrolls when no layout manager exists.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's playback state name
     * and current index when a playlist exists. findFirstCompletelyVisibleItemPosition gives -1
     * when no row is fully visible, for instance in an empty list, and that is saved as 0. Called
     * from onPause and before a manual refresh, so restoreScrollPosition can return to the same
     * row.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service, the playlist and a matching service playlist all exist. It gates
     * AudioServiceReceiver and decides whether prev and next go to the service or just move this
     * list's current index.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    //
    // Hands a freshly loaded playlist to the audio service, keeping the
    // current track when the service already plays the same playlist.
    //

    private void setCurrentPlaylistFromManager(Playlist newPlaylist)
    {
        // Both the service and the new list must exist, otherwise nothing happens. When the
        // service already holds a list, the current track is carried across. The service's own
        // index is kept if it still points at the item the service plays; otherwise that item is
        // looked up in the new list, first as an item, then by url. Example: service index 4 no
        // longer matches, the item is found at 6, so the new list's current index becomes 6.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.initialize();

                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new object itself; when they are the same object no
                // index recovery is done.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A list with different content makes the method return here, so the service
                    // keeps its own playlist and state untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOf(current.url);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Playback state is copied from the service whenever it holds any list, so the new
                // list reports the player's actual state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // With no list in the service, this handover is the only step taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    //
    // The activity binds to the audio streaming service. The connection object gets
    // the service instance.
    //

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            CacheServiceBinder serviceBinder = (CacheServiceBinder)binder;
            // The binder is the shared CacheServiceBinder type; the service object is read from
            // its serviceReference.
            audioService = (AudioService)serviceBinder.serviceReference.get();

            audioBound = true;

            // An empty or missing service list receives this playlist. A matching one replaces
            // this activity's playlist, so both sides share one object with its current index and
            // state. A different non-empty list in the service is left alone, and this activity
            // keeps its own. With no playlist yet, reconciliation and auto-play are left to the
            // playlist manager broadcasts and refreshAdapter.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.playerType = 2;

                    audioService.setPlaylistActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A new cache pass starts now that the player is known, so row states can be
                // matched against what the service plays.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // Auto-play here does not check the service's state, unlike refreshAdapter; both
                // reset the request so it runs once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show Go to current track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy, so later calls may still use it.
            audioBound = false;
        }
    };

    //
    // Connection to audio cache service.
    //

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            CacheServiceBinder serviceBinder = (CacheServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();

            cacheServiceBound = true;

            // Calls switchCache with the shared audio_cache.dat and then mergeAndDeleteFile with
            // this screen's Podcast38639_cache.dat; onStart repeats the same two calls when the
            // service is already bound.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast38639_cache.dat");

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setPlaylistActive(true);

            // The adapter receives the service reference, then a fresh CacheSyncTask pass starts.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(cacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The adapter is detached from the cache service, but the cacheService field stays set
            // until onStop clears it.
            cacheServiceBound = false;
            playlistListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(null);

        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to cache broadcasts. STATUS_CHANGE redraws every row; DELETED shows a toast
            // only if the url belongs to this playlist; LOADED resyncs and redraws only for the
            // two cache files this screen uses; ERROR shows the message when it is non-empty.
            String action = intent.getAction();

            if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOf(fromUri);

                    if (index != -1)
                        Toast.makeText(Podcast38639.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.LOADED".equals(action))
            {
                String path = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");

                // Other cache files are ignored; only the shared file and this screen's own file
                // trigger a resync.
                if (path != null && (path.equals("audio_cache.dat") || path.equals("Podcast38639_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast38639.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    //
    // Receives audio service broadcasts.
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each audio broadcast is dropped unless the service is playing this screen's list, so
            // playback of another list never moves this seek bar or title.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.valtavio.RickWarrenTeachings.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.STATE");
                intent.getIntExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.valtavio.RickWarrenTeachings.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent and is shown with
                    // TimeFormatter, the same format progressUpdater uses.
                    int seekPosition = intent.getIntExtra("com.valtavio.RickWarrenTeachings.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.valtavio.RickWarrenTeachings.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.valtavio.RickWarrenTeachings.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.valtavio.RickWarrenTeachings.broadcast.ERROR".equals(action))
            {
                // Playback errors replace the track title text; a missing message is ignored.
                String message = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private PeriodicRunner blinker = new PeriodicRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;
    private int noTrackIndex = 0xDFFFFFFF;
    private int noSeekPosition = 0xDFFFFFFF;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Needs both the service and the seek bar; without them the run ends without
            // rescheduling.
            if (audioService == null || seekBar == null)
                return;

            int currentPos = audioService.getPosition();

            // -1 from getPosition means no position. The bar gets -1, which ProgressBar clamps to
            // its minimum, and the time reads 0:00.
            if (currentPos != -1)
            {
                seekBar.setProgress(currentPos);

                if (currentTimeView == null)
                    currentTimeView = (TextView)findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(currentPos));
            }
            else
            {
                seekBar.setProgress(currentPos);

                if (currentTimeView == null)
                    currentTimeView = (TextView)findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }

            // Reschedules itself every 1000 ms only while the service is playing, so the loop ends
            // on the first run after pause or stop and must be posted again to restart.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    private void savePlaylist()
    {
        // The playlist is published as the manager's current one before the SAVE intent for
        // Podcast38639_playlist.json is sent.
        Intent intent = new Intent("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.action.SAVE", null, Podcast38639.this, Podcast38639_PlaylistManager.class);
        intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILENAME", "Podcast38639_playlist.json");
        Podcast38639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or plays
                // the same list as the old one. A true value means the freshly loaded list is
                // handed to the service below. Example: a service playing the old copy of this
                // list gives true; a service playing another list gives false and is not
                // disturbed.
                boolean playerNeedsRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = currentShuffleMode();
                Playlist loadedPlaylist = Podcast38639_PlaylistManager.getCurrentPlaylist();

                // The loaded list always gets repeat OFF and the current shuffle mode, whatever it
                // was saved with. setCurrentPlaylistFromManager then carries the playing track
                // across, refreshAdapter shows the list and may auto-play, and savePlaylist writes
                // it back.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    setCurrentPlaylistFromManager(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // playlist already points at the loaded list, so the service receives the same
                    // object the adapter shows.
                    if (playerNeedsRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be used, so the list is rebuilt from resources; that answer
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except savePlaylist, since expandPlaylist already
                // asked the manager to save after expanding, and the spinner is hidden even when
                // no list came back.
                boolean playerNeedsRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = currentShuffleMode();
                Playlist loadedPlaylist = Podcast38639_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    setCurrentPlaylistFromManager(playlist);

                    refreshAdapter();

                    if (playerNeedsRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshIndicator();
            }
            else if ("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING hides the spinner; other statuses
                    // are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valtavio.RickWarrenTeachings.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //
    // Receiver registration.
    //

    private AudioServiceReceiver buildAudioServiceReceiver()
    {
        AudioServiceReceiver receiver = null;

        // Registers on the local broadcast manager, so only broadcasts sent within this app's
        // process arrive. The filter lists each action the receiver handles. Adding
        // CATEGORY_DEFAULT still lets intents without categories match, because matching only
        // requires the intent's categories to appear in the filter. onStart stores the returned
        // instance and onStop unregisters it.
        IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.broadcast.STATE_CHANGED");
        filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.POSITION_CHANGED");
        filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.TRACK_CHANGED");
        filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new AudioServiceReceiver();
        if (receiver != null)
            broadcastManager.registerReceiver(receiver, filter);

        return receiver;
    }

    private AudioCacheServiceReceiver buildAudioCacheServiceReceiver()
    {
        AudioCacheServiceReceiver receiver = null;

        // Same registration pattern for the seven cache broadcasts handled by
        // AudioCacheServiceReceiver; the filter and the receiver's branches must name the same
        // actions.
        IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DELETED");
        filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.LOADED");
        filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.CANCELLED");
        filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new AudioCacheServiceReceiver();
        if (receiver != null)
            broadcastManager.registerReceiver(receiver, filter);

        return receiver;
    }

    private SetRingtoneReceiver buildSetRingtoneReceiver()
    {
        SetRingtoneReceiver receiver = null;

        // Registers for the two SetRingtoneService outcomes.
        IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.valtavio.RickWarrenTeachings.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new SetRingtoneReceiver();
        if (receiver != null)
            broadcastManager.registerReceiver(receiver, filter);

        return receiver;
    }

    private PlaylistManagerReceiver buildPlaylistManagerReceiver()
    {
        PlaylistManagerReceiver receiver = null;

        // Registers for the five playlist manager results handled by PlaylistManagerReceiver.
        IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38639.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new PlaylistManagerReceiver();
        if (receiver != null)
            broadcastManager.registerReceiver(receiver, filter);

        return receiver;
    }

    /**
     * When the refresh item exists, its action view becomes the refresh_progress layout and
     * progressShowing is cleared. Without it, progressShowing records the request, so
     * onCreateOptionsMenu shows the spinner as soon as the item is created. onCreate calls this
     * when the manager is still expanding after recreation.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressShowing = false;
        }
        else
            progressShowing = true;
    }

    /**
     * Restores the plain refresh icon if the item exists and clears progressShowing, cancelling
     * any spinner still waiting for the menu.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        progressShowing = false;
    }

    //
    // Playlist item callbacks.
    //

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. The playlist
        // is published to the manager before the episode screen is requested, and CLEAR_TOP closes
        // screens above an episode screen already in the task.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast38639_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38639_PlaylistManager.setCurrentPlaylist(playlist);
        // The intent goes to ActivityStarter via AdLoader instead of being started directly.
        AdLoader.loadAd(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the long-press menu for one row; each entry's group id is the action code read by
     * onContextItemSelected and its item id is the row position. With no cache service only the
     * header and Share appear. With one, a downloadable remote track not yet downloaded gets
     * download and stream choices, and every other track gets play, pause, stop, rewind and delete
     * choices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                boolean isCurrentTrack = true;

                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.url))
                {
                    if (downloadMenuEnabled)
                    {
                        CacheItem.CacheItemStatus state;
                        // Download entries appear only when the track is not queued, downloading,
                        // downloaded or playing, and Download and play (group 11) is also hidden
                        // while it streams. Example: status STREAMING shows only Download, and
                        // status NONE shows both.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getItemStatus(item.url)) != CacheItem.CacheItemStatus.QUEUED
                                && state != CacheItem.CacheItemStatus.DOWNLOADING
                                && state != CacheItem.CacheItemStatus.DOWNLOADED
                                && state != CacheItem.CacheItemStatus.PLAYING;

                        if (canDownload)
                        {
                            if (cacheService.getItemStatus(item.url) != CacheItem.CacheItemStatus.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService != null && cacheService.getItemStatus(item.url) == CacheItem.CacheItemStatus.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheItemStatus streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing; a queued track can still be streamed.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getItemStatus(item.url)) != CacheItem.CacheItemStatus.STREAMING
                            && streamState != CacheItem.CacheItemStatus.DOWNLOADING
                            && streamState != CacheItem.CacheItemStatus.DOWNLOADED
                            && streamState != CacheItem.CacheItemStatus.PLAYING;

                    if (canStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // A row counts as the current track only when the service plays this list and
                    // the row is the list's current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        isCurrentTrack = false;

                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    // Stop appears while playing or paused, and Rewind only when the service
                    // position is past 0. For any other row, Rewind appears when the cache holds a
                    // stored position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getCacheIndex(item.url) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        isCurrentTrack = false;

                    // In this branch the state comes from the playlist's playbackState, not from
                    // the service. Play is shown unless this row is current and Playing, Pause for
                    // Playing or Preparing, and Stop for any state but Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;

                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getCacheIndex(item.url) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                    // Delete is offered only for a track the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.url))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // Event handlers for context menu items and player widgets.
    //

    @Override
    public void onClick(View view)
    {
        // Player widget handler. Play hands this playlist to the service and plays its current
        // index, while pause and stop only send the matching action. Prev and next go to the
        // service when it plays this list; otherwise they only move this list's current index and
        // redraw the rows, without starting playback.
        Intent intent;

        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", index);
                    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode order = currentShuffleMode();

                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    order = Playlist.ShuffleMode.SHUFFLE;

                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    order = Playlist.ShuffleMode.SEQUENTIAL;

                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode. With no playlist the cycle starts from OFF, so only the service is
                // set to ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    //
    // Handles the context menu item selected for a track in the list.
    //

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu, and the group id is the
        // action: 1 to 3 ringtone types, 4 share, 6 track info, 11 to 19 cache and player actions.
        // Anything else goes to the superclass, as does an item id of -1.
        int index = item.getItemId();
        boolean isItemSelected = true;
        Intent intent;

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Two-stage permission chain: write-settings access is checked first, and only
                    // when it is present does setRingtoneWithPermission go on to storage
                    // permission. Groups 2 and 3 follow the same pattern with their own request
                    // codes.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        String trackDesc;

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // describeTrack supplies the text; the default title from
                            // AppStrings.getDefaultTitle, given accentColor, is used when it comes
                            // back empty.
                            trackDesc = describeTrack(audioItem);

                            if (trackDesc.length() == 0)
                            {
                                String defaultTitle = AppStrings.getDefaultTitle(this, accentColor);

                                trackDesc = getString(R.string.listening_to, defaultTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6: // Track info.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch; with it null, the unavailable
                        // message is posted instead.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: // Download and then play a track.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        // A fresh request code keeps this play PendingIntent apart from those of
                        // other downloads.
                        int reqCode = RequestCodes.nextCode();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, reqCode);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound, the call goes straight to it with the
                            // play PendingIntent; otherwise an equivalent DOWNLOAD intent with
                            // AUTOPLAY true and the same PendingIntent starts the service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", true);
                                intent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12: // Download a track.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        // Bound service or DOWNLOAD intent with AUTOPLAY false: the same split as
                        // group 11, without the play request.
                        if (cacheService != null)
                            cacheService.downloadItem(audioItem.url, false);
                        else
                        {
                            intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: // Cancel download of a track.
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;
            }

            case 14: // Stream a track.
            case 15: // Play a track.
            {
                // Stream and Play share one path, and playTrackAt applies any stored cache
                // position as SEEK_TO.
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // Pause a track.
            {
                // The menu may have been built for a different state, so the row is checked again
                // here; a row that is no longer current does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: // Stop a track.
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: // Rewind a track.
            {
                if (audioService != null && playlist != null)
                {
                    boolean needsRefresh = false;

                    // The current track is sought to 0 in the service and its stored cache
                    // position is reset. Any other row only has its stored position reset, which
                    // needs the cache service. Either change redraws the rows.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemPosition(playlist.getUrl(index), 0);
                        }

                        needsRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemPosition(playlist.getUrl(index), 0);

                        needsRefresh = true;
                    }

                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    }
                }
                break;
            }

            case 19: // Delete a downloaded track.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // Deletes through the bound service or a DELETE intent; a DELETED
                        // broadcast for a url in this list shows a toast in
                        // AudioCacheServiceReceiver.
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.url);
                        else
                        {
                            intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                isItemSelected = super.onContextItemSelected(item);
                break;
        }

        return isItemSelected;
    }

    //
    // AndromoActivity method implementations.
    //

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int title, int text)
    {
        // -1 counts as no colour and keeps the previous swatch.
        if (title != -1)
            toolbarSwatch = title;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; the grant is read back through canWriteSettings. With
        // access and a complete pending request the ringtone flow continues, and without access
        // the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionPosition);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is forced to show in the toolbar with the share icon; when
        // shareMenuVisible is false it is removed from the menu instead.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // For refreshable lists the refresh item is kept and remembered for showRefreshIndicator
        // and hideRefreshIndicator, and a spinner requested before the menu existed is shown now.
        // Otherwise the item is removed and the stored reference dropped, so later show or hide
        // calls only toggle progressShowing.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing)
                showRefreshIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy()
    {
        // Any running track info fetch is cancelled and the pending item dropped; the service
        // reference is cleared before the superclass runs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handledByUs = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Prefers the service. With a track loaded, its now-playing text, unless it equals
                // the no_track string, is wrapped in listening_to, and the current item's url is
                // appended after a space. Without a loaded track, the playlist's current item goes
                // through describeTrack. An empty result falls back to the default title.
                String trackDesc = "";

                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0)
                    {
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                            trackDesc = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (trackDesc.length() > 0)
                            trackDesc += " ";

                        trackDesc += currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                        trackDesc = describeTrack(playlist.getCurrentItem());
                }

                if (trackDesc.length() == 0)
                {
                    String defaultTitle = AppStrings.getDefaultTitle(this, accentColor);

                    trackDesc = getString(R.string.listening_to, defaultTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);

                startActivity(shareIntent);
                break;
            }

            case R.id.preferences:
            {
                intent = new Intent(Podcast38639.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter after
                // PLAYLIST_EXPANDED scrolls back to the same row.
                saveScrollPosition();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handledByUs = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handledByUs = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat options apply only with a playlist; without one the superclass gets
                // the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handledByUs = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handledByUs = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handledByUs = false;
                break;
            }

            case R.id.goto_current_track:
            {
                boolean foundCurrentTrack = false;

                // Uses the same test as onPrepareOptionsMenu: the service plays this list and the
                // list has a current index. The episode screen then opens on that index with this
                // playlist published to the manager; otherwise a toast says there is no current
                // track.
                if (playlist != null && audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (isSamePlaylist && currentTrack != -1)
                    {
                        intent = new Intent(this, Podcast38639_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38639_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        foundCurrentTrack = true;
                    }
                }

                if (!foundCurrentTrack)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handledByUs = false;
                break;
        }

        // True when handled above; otherwise the superclass decides.
        return handledByUs || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is visible only while the service plays this list and it has a
        // current index; supportInvalidateOptionsMenu calls after binding or loading re-run this.
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (goToCurrentTrack != null)
        {
            boolean gotoItemVisible = false;

            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (isSamePlaylist && currentTrack != -1)
                {
                    gotoItemVisible = true;
                }
            }

            goToCurrentTrack.setVisible(gotoItemVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending type (1, 2 or 3), so each case maps it to a
        // RingtoneManager type and applies it to the stored position when the first result is
        // granted. An empty result array counts as denied. The pending state is cleared afterwards
        // on every path, including codes handed to the superclass.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout wrapper = (LinearLayout)findViewById(R.id.contentAdLayout);

        // After the superclass step, contentAdLayout is passed to AdLoader again.
        AdLoader.loadAd(this, wrapper);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return. A manager status of EXPANDED expands
        // again from resources, and SAVED reloads the stored file with a one-day maximum age of
        // 86,400,000 ms. Any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdLoader.reload();

            PlaylistStatus playlistStatus = Podcast38639_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long expiryTimeInMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(expiryTimeInMillisecs);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreate. The description's scroll offset is
        // written only while the dialog shows and its view exists; otherwise onCreate falls back
        // to 0.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChangePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list position on each pause, so refreshAdapter can scroll back after
        // recreation or a reload.
        saveScrollPosition();

        configChangePending = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding happens at most once per start: audioBindRequested is set first, then the START
        // intent binds with BIND_AUTO_CREATE. onStop unbinds again, so the next onStart binds
        // anew.
        boolean needsServices = !audioBound && !audioBindRequested;

        if (needsServices)
        {
            audioBindRequested = true;

            Intent intent = new Intent("com.valtavio.RickWarrenTeachings.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so unbinding in onStop does not end it.
        // When it is already bound, only switchCache and mergeAndDeleteFile run again.
        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;

            Intent intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast38639_cache.dat");
        }

        // Receivers are registered only when missing, so repeated starts without an onStop do not
        // register twice; onStop unregisters and clears each one.
        if (cacheServiceReceiver == null)
            cacheServiceReceiver = buildAudioCacheServiceReceiver();

        if (audioServiceReceiver == null)
            audioServiceReceiver = buildAudioServiceReceiver();

        if (ringtoneReceiver == null)
            ringtoneReceiver = buildSetRingtoneReceiver();

        if (playlistReceiver == null)
            playlistReceiver = buildPlaylistManagerReceiver();
    }

    //
    // Handling activity lifecycle.
    //

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved here unless the manager reports it is already saving or expanding.
        if (playlistExpandable && !Podcast38639_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling stops the cache pass between items, since its loop checks isCancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection was only requested and not yet delivered, so the
        // pending bind is released.
        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService(null);

        // requestSave receives the cache service before the field is cleared below; the adapter
        // has just been detached from it.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and the receivers look them up again after a
        // restart, and the spinner is hidden.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @SuppressWarnings({"InlinedApi", "WrongConstant"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. broadcastManager must exist before onStart registers receivers, and
        // the RecyclerView with its layout manager must be set before refreshAdapter or
        // restoreScrollPosition run. Saved state restores the track info and refresh flags, and
        // the AutoPlayTrack extra sets autoPlayTrackIndex. The list is then loaded, built or
        // awaited depending on the playlist manager's state.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38639_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppStrings.getDefaultSwatchColor(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch item also counts as restoring track info, which makes the list load
            // below use a maximum age of 0.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its file with the refresh
        // item enabled; any other list is built at once from the four resource arrays and shown.
        if (!Podcast38639_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38639_track_types, R.array.Podcast38639_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The same one-day maximum age as in onRestart. While the track info dialog is
                // being restored, a maximum age of 0 is passed instead.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast38639/podcast_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                                             R.array.Podcast38639_track_files,
                                             R.array.Podcast38639_track_titles,
                                             R.array.Podcast38639_track_descriptions,
                                             R.array.Podcast38639_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.episodeClassName = "com.valtavio.RickWarrenTeachings.Podcast38639_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already busy, so its result arrives later through
            // PlaylistManagerReceiver. On a fresh start the expandable and refresh flags are
            // computed here; after recreation they come from saved state. A running expansion
            // shows the spinner again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38639_track_types, R.array.Podcast38639_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast38639_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout wrapper = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, wrapper);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // DIALOG_TRACK_INFO inflates a fresh audio_track_info view and keeps it in trackInfoView
        // for onPrepareDialog and onSaveInstanceState; OK and cancel both clear trackInfoShowing.
        // DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next fetch gets a fresh instance; with no task running, the dialog is
                // only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // DIALOG_TRACK_INFO refills the view from the trackInfo fields, but only while
        // trackInfoShowing is true. DIALOG_GETTING_TRACK_INFO starts the fetch for
        // pendingTrackItem each time the dialog is shown.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream and description each have a heading, a rule and
                    // a text view. A section is VISIBLE only when its string is non-empty and GONE
                    // otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descLabel != null)
                            descLabel.setVisibility(View.VISIBLE);

                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);

                        if (descView != null)
                        {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; it happens only when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descLabel != null)
                            descLabel.setVisibility(View.GONE);

                        if (descLine != null)
                            descLine.setVisibility(View.GONE);

                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;

                    // Live items fetch stream metadata through MetadataTask, unless isNewErrorHtml
                    // is false for their url; in that case the dialog opens at once with empty
                    // stats. Other items use AssetInfoTask for bundled assets and UrlInfoTask for
                    // everything else. Results are delivered to the listener objects created here.
                    if (item.streamType.isLive())
                    {
                        if (isNewErrorHtml(item.url))
                        {
                            pendingTrackItem = item;

                            Podcast38639_StreamInfoListener callback = new Podcast38639_StreamInfoListener(Podcast38639.this, item);

                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                        else
                            showTrackInfo(item, DownloadResult.empty());
                    }
                    else
                    {
                        pendingTrackItem = item;

                        Podcast38639_TrackInfoListener callback = new Podcast38639_TrackInfoListener(Podcast38639.this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String uri = item.url;
                                String folder = playlist.audioFolder;
                                // The asset path joins the playlist's audio folder and the item
                                // url: folder audio and url ep1.mp3 give audio/ep1.mp3, while a
                                // null or empty folder leaves ep1.mp3.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);

                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened ends the fetch, and
                                // Podcast38639_BasicTrackInfo is posted for the item instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Podcast38639_BasicTrackInfo(Podcast38639.this, item));
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, Podcast38639_TrackInfoUnavailable is posted to the
                    // main thread.
                    handler.post(new Podcast38639_TrackInfoUnavailable(Podcast38639.this));
                }

                break;
        }
    }


    /**
     * Background pass that reconciles this playlist with the cache service. For each cached item
     * it checks the saved flag against the file on disk. With the audio service present, it also
     * hands queued items to downloadItem on mobile, resets stray PLAYING or STREAMING states to
     * STOPPED and sets the played item's state from the player. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // onStop and onDestroy clear these fields on the main thread while this pass may
            // still run.
            final AudioCacheService cacheService = Podcast38639.this.cacheService;
            final AudioService audioService = Podcast38639.this.audioService;
            boolean needsUpdate = false;

            if (playlist != null && cacheService != null)
            {
                // The network type is read once per pass.
                final boolean onMobile = NetworkChecker.isOnMobile();

                if (audioService != null)
                {
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, playingItem is AudioItem.empty(), so no
                    // item in this list counts as playing.
                    AudioItem playingItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isPlayingThisItem = item.isSameAs(playingItem);


                            // A saved item whose file is gone is marked unsaved. An unsaved
                            // DOWNLOADED item is marked saved if its file exists and reset to NONE
                            // if not. Example: a saved item with fileName abc.mp3 and no file at
                            // getFilePath gets setItemSaved false, and the rows are redrawn.
                            if (cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.saved)
                                {
                                    boolean fileExists = false;

                                    if (cacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            String filePath = cacheService.getFilePath(fileName);
                                            File f = new File(filePath);
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        cacheService.setItemSaved(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (cacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            String filePath = cacheService.getFilePath(fileName);
                                            File f = new File(filePath);
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (fileExists)
                                        cacheService.setItemSaved(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);

                                    needsUpdate = true;
                                }


                                CacheItem.CacheItemStatus status = cacheItem.status;

                                // On a mobile network, queued downloadable non-live items are
                                // passed to downloadItem; a PLAYING or STREAMING item that is not
                                // the one being played is reset to STOPPED.
                                if (onMobile && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.streamType.isLive())
                                        cacheService.downloadItem(item.url, false);
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    if (!playingThisList || !isPlayingThisItem)
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);

                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The played item's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (playingThisList && isPlayingThisItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);

                                    needsUpdate = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.saved)
                                {
                                    boolean fileExists = false;

                                    if (cacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            String filePath = cacheService.getFilePath(fileName);
                                            File f = new File(filePath);
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        cacheService.setItemSaved(uri, false);

                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (cacheService != null)
                                    {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                        {
                                            String filePath = cacheService.getFilePath(fileName);
                                            File f = new File(filePath);
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (fileExists)
                                        cacheService.setItemSaved(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);

                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object updateNeeded)
        {
            boolean needUpdate = (Boolean)updateNeeded;

            if (!isCancelled())
            {
                // Rows are redrawn only when the pass changed something and the list view still
                // exists.
                if (needUpdate && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
