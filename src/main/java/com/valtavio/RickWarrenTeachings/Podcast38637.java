/*
 * Shows a podcast playlist in a RecyclerView and controls its playback through a bound
 * AudioService and its downloads through a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers. onStop saves an expandable playlist, cancels the
 * cache status pass, unbinds both services and unregisters the receivers. The shown playlist is
 * either built at once from resource arrays or loaded and expanded by the playlist manager
 * service, whose broadcasts replace the list and hand it to the audio service when both describe
 * the same playlist. Menus and clicks become intents to the services, and a background task
 * reconciles cache statuses with files on disk and with the service's state.
 */
package com.valtavio.RickWarrenTeachings;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import java.util.Date;

/**
 * The activity implements the click listener for its player buttons and both PlaylistAdapter
 * callbacks, and refreshAdapter passes the activity itself into the adapter it creates.
 */
public class Podcast38637 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
  
// Fields
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop, so the null checks in onStart stop a second onStart from registering
   * the same receiver twice.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  
  /**
   * Holds the latest reconciliation pass. Service connections and the cache LOADED broadcast
   * replace it with a new task without cancelling the one it held, and onStop cancels whichever
   * task is held at that moment.
   */
  private CacheStatusTask cacheStatusTask;
  
  /**
   * Static and true here. While it is false, onCreateItemContextMenu leaves out the
   * download-and-play and download entries (groups 11 and 12).
   */
  static private boolean downloadOptionsEnabled = true;
  /**
   * This flag, notificationSoundEnabled and alarmSoundEnabled gate context menu groups 1, 2 and 3
   * in onContextItemSelected. While a flag is false, a selection in its group returns true and
   * does nothing else.
   */
  private boolean internalRingtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * Gates the share entry (group 4) both when the context menu is built and when it is selected.
   */
  private boolean shareEnabled = true;
  
  /**
   * Static, so every instance of this activity uses the same checker; isParentReachable uses it
   * with the fixed key "material".
   */
  private static MaterialChecker materialChecker = new MaterialChecker();

  
// Constants
  static private String buildAnalyticsEvent()
  {
    // "Podcast" lowercased gives "podcast", so the result is "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  
//********************************
//* Parent activity accessors
//********************************

  @Override
  protected boolean isDetailActivity()
  {
    // Reports this list screen to the base activity as a top-level screen rather than a detail
    // screen.
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared MaterialChecker with this activity as context.
    return materialChecker.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Supplies the parent activity class names from the activity_000_classes string-array
    // resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast38637_activity_title);
  }

  
  /**
   * The value -1 means not yet computed; onCreate fills it once from AppStrings, and both share
   * paths pass it to getDefaultTitle when the share text comes out empty.
   */
  int defaultSwatchColor = -1;
  
//*****************************************************
//* AsyncTask to update cache statuses
//*****************************************************
  
  // This task runs in the background and brings the cache item statuses
  // in line with the files on disk and the service's playback state.
  final class CacheStatusTask extends AsyncTask
  {
    /**
     * Returns Boolean true when any cache entry was changed, so onPostExecute knows whether to
     * redraw the list. With the audio service bound, the pass also writes PLAYING, STREAMING,
     * PAUSED or STOPPED for rows; without it, only the saved flag and the DOWNLOADED status are
     * checked against disk.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // onStop and onDestroy clear these fields on the main thread while this pass may still run.
      final AudioCacheService audioCacheService = Podcast38637.this.audioCacheService;
      final AudioService audioService = Podcast38637.this.audioService;
      boolean changed = false;
      
      // Without a playlist or a bound cache service the pass does nothing and returns false.
      if ((playlist != null) && (audioCacheService != null))
      {
        // The Wi-Fi check runs once per pass, so every queued row in this pass sees the same
        // answer.
        boolean wifi = NetworkChecker.isOnWifi();
  
        if (audioService != null)
        {
          // If currently playing...
          boolean currentIsSame = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another playlist, the rows are compared against
          // AudioItem.empty() instead of the service's current item.
          AudioItem currentItem = (currentIsSame ? audioService.getCurrentItem() : AudioItem.empty());
          
          int trackCount = playlist.size();
          // isCancelled is checked on each row, so cancel(true) from onStop ends the pass early;
          // updates already made to earlier rows stay.
          for (int i = 0; i < trackCount; ++i)
          {
            // Give up working on this in the background
            if (isCancelled())
              break;
    
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean itemSame = item.isSameAs(currentItem);
              
              if (audioCacheService.isInCache(url))
              {
                CacheItem cacheItem = audioCacheService.getItem(url);
                
                if (cacheItem.saved)
                {
                  // A saved item stays saved only while its file exists on disk.
                  if (!isCachedFileAvailable(cacheItem.fileName))
                  {
                    audioCacheService.setItemSaved(url, false);
                    changed = true;
                  }
                }
                else
                {
                  // An unsaved entry in DOWNLOADED state becomes saved when its file exists, or
                  // drops back to NONE when it does not; both outcomes change the row.
                  if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                  {
                    if (isCachedFileAvailable(cacheItem.fileName))
                    {
                      audioCacheService.setItemSaved(url, true);
                    }
                    else
                    {
                      audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                    }
                      
                    changed = true;
                  }
                }

                // Restart queued downloads on Wi-Fi and
                // mark items that are no longer playing as stopped.
                CacheItem.CacheItemStatus status = cacheItem.status;
                // Example: on Wi-Fi a QUEUED, downloadable, non-live item is restarted with
                // downloadItem(url, false); off Wi-Fi it stays QUEUED. A restart does not set
                // changed.
                if (wifi && (status == CacheItem.CacheItemStatus.QUEUED))
                {
                  if (item.isDownloadable() && !item.streamType.isLive())
                    audioCacheService.downloadItem(item.url, false);
                }
                else if ((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING))
                {
                  // A row still marked PLAYING or STREAMING is set to STOPPED unless it is the
                  // service's current item in this same playlist.
                  if (!currentIsSame || !itemSame)
                  {
                    audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                    changed = true;
                  }
                }
              }
                  
              // This step sits outside the isInCache check, so it calls setItemStatus for the
              // current item even when isInCache returned false.
              if (currentIsSame && itemSame)
              {
                // Is it playing or paused
                if (audioService.isPlaying())
                {
                  // A current item that is neither playing nor paused keeps whatever status the
                  // earlier steps left.
                  CacheItem.CacheItemStatus status = (audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                  audioCacheService.setItemStatus(url, status);
                  changed = true;
                }
                else if (audioService.isPaused())
                {
                  CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PAUSED;
                  audioCacheService.setItemStatus(url, status);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the disk checks run; the continue statements skip rows
          // that need no update, so changed is set only after one of the three updates.
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount; ++i)
          {
            // Give up working on this in the background
            if (isCancelled())
              break;
    
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (audioCacheService.isInCache(url))
              {
                CacheItem cacheItem = audioCacheService.getItem(url);
                if (cacheItem.saved)
                {
                  // A saved entry whose file is present needs nothing.
                  if (isCachedFileAvailable(cacheItem.fileName))
                    continue;
                  audioCacheService.setItemSaved(url, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                    continue;
                  if (isCachedFileAvailable(cacheItem.fileName))
                    audioCacheService.setItemSaved(url, true);
                  else
                    audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                }
                // Reached only after setItemSaved or setItemStatus has run for this row.
                changed = true;
              }
            }
          }
        }
      }
      
      return changed;
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // A cancelled pass skips the redraw, so a pass cancelled in onStop does not touch the list
      // afterwards.
      if (!isCancelled())
      {
        // doInBackground returns a boolean on every path, so the boxed result unboxes here.
        Boolean changed = (Boolean)result;
        if (changed)
        {
          // Update adapter if any changes made
          if (recyclerView != null)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }
    
    @Override
    protected final void onCancelled()
    {
      // Nothing to do here
    }
  }

  /**
   * False when the cache service is unbound or the file name is null or empty; otherwise checks
   * whether the path the cache service builds for that name exists. CacheStatusTask calls it on
   * its background thread, and it reads the audioCacheService field afresh each time.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && (new File(audioCacheService.getFilePath(fileName)).exists()));
  }

  
//********************************
//* Build options menu
//********************************
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    
    // Handle Share action menu item
    if (shareMenuShown)
    {
      // Puts the share action in the toolbar with the black share icon; when shareMenuShown is
      // false the item is removed instead.
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Easiest way to make sure correct icon
        // is shown is to reassign it here.
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    // Handle refresh action menu item
    if (refreshNeeded)
    {
      // refreshMenuItem is kept so startRefreshAnimation can swap in the progress view; if an
      // expansion began before this menu existed, progressWhenReady starts the animation now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      // With refreshMenuItem null, startRefreshAnimation and stopRefreshAnimation only toggle
      // progressWhenReady.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Runs each time the menu is prepared; supportInvalidateOptionsMenu after binding and after a
   * playlist arrives makes it run again so the Current Track item follows the service.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Enable/disable the Current Track menu item
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean enable = false;
      if (playlist != null)
      {
        if (audioService != null)
        {
          boolean isSame = playlist.isSameAs(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          // Example: the service on this same playlist with current index 3 shows the item; index
          // -1, or the service on another playlist, hides it.
          enable = (isSame && (currentIndex != -1));
        }
      }
      item.setVisible(enable);
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
// Variables - Option Menu items
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh animation is asked for before refreshMenuItem exists; onCreateOptionsMenu
   * then starts it, and instance state carries it across recreation.
   */
  private boolean progressWhenReady;

// Whether the refresh action is offered
  private boolean refreshNeeded;
  
// Whether the playlist has tracks that can be expanded
  private boolean playlistExpandable;

// Manage options
  private boolean shareMenuShown = true;
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Intent intent;
    
    // Each case sets handled itself; anything left unhandled goes to the base class at the end.
    switch (item.getItemId())
    {
      case (R.id.share) :
      {
        handled = true;
        
        // With a loaded track the text is the listening_to string for the now-playing title, a
        // space, then the current item's URL; a title equal to the no_track string is left out.
        // Without a loaded track, the playlist's current item is described instead.
        String subject = "";
        if (audioService != null && audioService.isTrackLoaded())
        {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
            subject = getString(R.string.listening_to, trackTitle);

          AudioItem item_ = audioService.getCurrentItem();
          if (item_ != null)
          {
            if (subject.length() > 0)
              subject += " ";
            subject += item_.url;
          }
        }
        else
        {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          {
            subject = describeItem(playlist.getCurrentItem());
          }
        }
        
        // An empty subject falls back to the listening_to string built from the app's default
        // title.
        subject = (subject.length() == 0 ? getString(R.string.listening_to, AppStrings.getDefaultTitle(this, defaultSwatchColor)) : subject);
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(intent);
        break;
      }

      case (R.id.refresh) :
      {
        handled = true;

        // Save current scroll position
        saveScrollPosition();
        
        // The scroll position is saved first so refreshAdapter can restore it when the expanded
        // list arrives.
        expandPlaylist();
        
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
        
        break;
      }
        
      case (R.id.goto_current_track) :
      {
        handled = true;

        boolean started = false;
        
        if (playlist != null)
        {
          if (audioService != null)
          {
            // The episode screen is opened at the current index, with FLAG_ACTIVITY_CLEAR_TOP
            // removing activities above an existing episode screen; only TRACK_INDEX travels in
            // the intent, and the list itself goes through the playlist manager's static holder.
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            if (isSame && (currentIndex != -1))
            {
              intent = new Intent(this, Podcast38637_Episode.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra("TRACK_INDEX", currentIndex);
              
              // Save list in case got expanded
              Podcast38637_PlaylistManager.setCurrentPlaylist(playlist);

              startActivity(intent);
              started = true;
            }
          }
        }
        
        // A missing playlist, an unbound service, another playlist in the service or no current
        // index all end in this toast.
        if (!started)
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }
      

      // Each repeat entry acts only with a playlist; without one handled stays false and the base
      // class receives the item. A null message shows no toast.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }

      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }

      // Stop goes to the service as a started-service intent carrying the service's own stop
      // action.
      case (R.id.stop):
      {
        handled = true;

        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
              
        break;
      }

      case (R.id.preferences) :
      {
        handled = true;
        // Opens the podcast preferences screen; onStart reads the default play mode from it when
        // this activity becomes visible again.
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      }

      default:
        break;
    }

    // Returns true for handled items and the base class's answer otherwise.
    return (handled ? true : super.onOptionsItemSelected(item));
  }
  
  
//********************************
//* Activity events
//********************************
  
  private final Handler handler = new Handler();

  /**
   * onCreate looks up R.id.recycler and uses it without a null check, so this layout must contain
   * that view.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected void onUserLeaveHint()
  {
    // Do not automatically stop playing audio when left
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
  // Call base class
    super.onCreate(savedInstanceState);
   
    // Retain localBroadcastManager in a class variable
    // since it is used frequently
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Custom title
    setToolbarTitle(R.string.Podcast38637_activity_title);

    // Find the recycling view
    recyclerView = findViewById(R.id.recycler);
    // The hint tells the RecyclerView that adapter changes do not change its own size.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Computed once per instance; -1 marks it as not yet set.
    if (defaultSwatchColor == -1)
      defaultSwatchColor = AppStrings.getDefaultSwatchColor(this);
    
    boolean showingTrackInfoWhenCreated = false;
    
  // Recreate state, if necessary
    if (savedInstanceState != null)
    {
      // showingTrackInfoWhenCreated is true when a track info dialog was open or a fetch was still
      // pending; either makes the playlist load below pass a max age of 0.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      showingTrackInfoWhenCreated = (showingTrackInfo || (pendingTrackItem != null));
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent. A non-negative index is played once the service connects or
      // the adapter refreshes, and is then reset to -1.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Auto play of track 0 starts out off for every new instance.
    autoPlayPending = false;

      // Load playlist
      if (!Podcast38637_PlaylistManager.isLoadingOrExpanding(this))
      {
        // When the manager is idle, an expandable list is requested from the manager and a fixed
        // list is built here from the resource arrays; when it is busy, the result will arrive as
        // a broadcast and only the menu flags are set.
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38637_track_types, R.array.Podcast38637_track_files);
        if (playlistExpandable)
        {
          // Accept a list up to a day old unless track info is being shown.
          long maxAge_ms = (!showingTrackInfo && !showingTrackInfoWhenCreated ? DateUtils.DAY_IN_MILLIS : 0L);
          // refreshNeeded keeps the refresh action in the options menu for expandable playlists.
          refreshNeeded = true;
          // A value of 0 is passed while track info is shown.
          loadPlaylist(maxAge_ms);
        }
        else
        {
          // The id, expansion mode, repeat mode and episode class here match the values
          // expandPlaylist uses.
          Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
          builder.playlistId = "Podcast38637/podcast_playlist_0";
          builder = builder.withTracks(this, R.array.Podcast38637_track_files, R.array.Podcast38637_track_titles, 
              R.array.Podcast38637_track_descriptions, R.array.Podcast38637_track_types);
          
          builder.expansionMode = Playlist.ExpansionMode.MANUAL;
          builder.shuffleMode = getPlayOrder();
          builder.repeatMode = Playlist.RepeatMode.OFF;
          builder.episodeClassName = "com.valtavio.RickWarrenTeachings.Podcast38637_Episode";
          
          playlist = builder.build();
          // Creates the adapter on this first call; if the cache service is not bound yet,
          // cacheServiceConnection attaches it later.
          refreshAdapter();
        }
      }
      else
      {
        // Only a fresh start recomputes these flags; after recreation the restored values stay.
        if (savedInstanceState == null)
        {
          playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38637_track_types, R.array.Podcast38637_track_files);
          refreshNeeded = playlistExpandable;
        }
        
        if (Podcast38637_PlaylistManager.isExpanding(this))
        {
          // refreshMenuItem is still null in onCreate, so this only sets progressWhenReady, and
          // onCreateOptionsMenu starts the animation.
          startRefreshAnimation();
        }
      }

    // Allow volume keys to work without requiring phone in media mode
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    // Save which way display rotated
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // displayRotation keeps -1 when no default display is returned.
    if (display != null)
      displayRotation = display.getRotation();
  }
  
  // Save incoming auto play track index
  private int autoPlayTrack = -1;
  /**
   * When true, track 0 is played once the service connects or the adapter refreshes; both paths
   * reset it to false.
   */
  private boolean autoPlayPending;

//********************************
//* Main services
//********************************
  
// Fields
  // These must only be null before binding and after unbinding.
  private AudioService audioService;
  /**
   * serviceBindRequested marks a bindService call already made, so onStart does not bind twice
   * before the connection callback; onStop unbinds when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  
  private AudioCacheService audioCacheService;
  /**
   * audioCacheConnecting plays the same role for the cache service: set before binding, checked by
   * onStart, cleared with audioCacheBound in onStop.
   */
  private boolean audioCacheBound;
  private boolean audioCacheConnecting;

//*****************************************************
//* Event handler when service is bound or unbound
//*****************************************************
  
  // Defines callbacks for service binding,
  // passed to bindService()
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Runs on the main thread after bindService. It reconciles the shown playlist with the
    // service's list, starts a cache status pass and carries out any pending auto play.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // cast the IBinder and get AudioService instance
      CacheServiceBinder binder = (CacheServiceBinder)service;
      // get() on the binder's reference can give null; the playlist branch below checks for that.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      
      if (playlist != null && audioService != null)
      {
        // Is service already playing the same playlist?
        // If so, use the service's copy since it is up to date.
        Playlist serviceList = audioService.getPlaylist();
        // A service with no list or an empty one adopts the shown list; a service already on an
        // equal list keeps its own copy, which the activity and the adapter switch to. A service
        // on a different list is left alone.
        if ((serviceList == null) || (serviceList.size() == 0))
        {
          // Make service use same playlist.
          audioService.setPlaylist(playlist);
          // The value 2 matches the PLAYER_TYPE extra this activity puts into its own play and
          // start intents.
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
        
        // A new pass runs because row statuses depend on the service state that just became
        // available.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null)
          cacheStatusTask.execute();
        
        // An explicit track index from the launching intent takes precedence over the pending play
        // of track 0, and both requests are cleared once used.
        if (autoPlayTrack >= 0)
        {
          playPlaylistTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playPlaylistTrack(0);
          autoPlayPending = false;
        }
      }
      
      // Makes onPrepareOptionsMenu run again so the Current Track item reflects the newly bound
      // service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared here; the audioService field is cleared in onDestroy.
      serviceBound = false;
    }
  };

//*****************************************************
//* Event handler when cache service is bound or unbound
//*****************************************************
  
  // Defines callbacks for service binding,
  // passed to bindService()
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // cast the IBinder and get AudioCacheService instance
      CacheServiceBinder binder = (CacheServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      audioCacheBound = true;
      
      // Switches the service to the shared cache file, then merges this screen's own cache file
      // into it and deletes that file; onStart repeats the same pair of calls when the service is
      // still bound.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Podcast38637_cache.dat");

      if ((audioService != null) && (playlist != null))
      {
        if (playlist.isSameAs(audioService.getPlaylist()))
          audioService.setPlaylistActive(true);
      }
      
      // The adapter does not exist yet while an expandable playlist is still loading;
      // refreshAdapter passes the cache service when it creates the adapter.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheService(audioCacheService);

      // A fresh pass reconciles the rows now that cache entries can be read.
      cacheStatusTask = new CacheStatusTask();
      if (cacheStatusTask != null)
        cacheStatusTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      audioCacheBound = false;
      // The adapter loses its cache service as well, so rows stop reading cache state from a
      // disconnected service.
      cacheListing = null;

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheService(null);
  
    }
  };

  
//********************************
//* Manage data
//********************************
  
  // InstanceState
  private String statusText;

  // This is the list displayed by the adapter. 
  private Playlist playlist;
  
  /**
   * These two hold a ringtone request across the rationale dialog, the system settings screen and
   * the permission result; -1 means no request. The type is 1 for ringtone, 2 for notification and
   * 3 for alarm, matching the context menu groups and the permission request codes.
   */
  private int pendingPermissionType = -1;
  private int pendingItemIndex = -1;

  private CacheService cacheListing;
  
//********************************
//* Display controls
//********************************

  private PlayerType defaultPlayMode = PlayerType.STREAM;
  
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarSwatch;
  /**
   * Tracks which state currentTimeBlinker last set, so each run flips it.
   */
  private boolean currentTimeHidden = false;

  // Set by onRetainCustomNonConfigurationInstance
  private boolean retainingInstance; 
  
  // Manage orientation change
  private int displayRotation = -1;

  // Toggles the visibility of the current time view
  private PeriodicRunner currentTimeBlinker = new PeriodicRunner(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each run flips the time view between VISIBLE and INVISIBLE and records the new state; with
      // no time view found yet it does nothing.
      if (currentTimeView != null)
      {
        if (currentTimeHidden)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        currentTimeHidden = !currentTimeHidden;
      }
    }
  });

  // Updates the seek bar and current time while playing
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        // A position of -1 is passed to the bar as it is while the clock shows 0:00.
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // The runnable posts itself again one second later only while playing, so the loop stops
        // at the first run after playback ends.
        if (audioService.isPlaying())
          seekBar.postDelayed(Podcast38637.this.progressUpdater, 1000L);
      }
    }
  };

//********************************
//* Various utility methods
//********************************

  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    // Play current track as foreground service
    Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
    // Wraps the play intent for use by another component; callers pass a fresh
    // RequestCodes.nextCode() so pending intents for different tracks are not treated as the same
    // one.
    return PendingIntent.getService(context, requestCode, intent, 0);
  }
  
  /**
   * The play intent carries the track index, player type 2, the playlist id, the manager's action
   * prefix, an optional title and a nested pending intent that starts the manager's load of the
   * playlist JSON file.
   */
  static private Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    // Play current track as foreground service
    Intent intent = new Intent("com.valtavio.RickWarrenTeachings.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 2);
    
    if (playlist != null)
      intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYLIST_ID", playlist.id);
    
    // Store load parameters
    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYLIST_MANAGER_PREFIX", Podcast38637_PlaylistManager.getActionPrefix());
    
    // A null or empty title leaves the TITLE extra out.
    if (title != null && !title.isEmpty())
      intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TITLE", title);

    Intent loadIntent = Podcast38637_PlaylistManager.createLoadIntent(context, "Podcast38637_playlist.json");
    // The nested load intent gets its own request code, separate from the one used for the outer
    // pending intent.
    intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));
    
    return intent;
  }
  
  /**
   * Builds "title (artist, album, date) url" and wraps it in the listening_to string. Parentheses
   * appear only when artist, album or date is non-empty. Example: title "T", album "A", a date d
   * and URL "u" give "T (A, d) u"; with only a date, "T (d) u". Without a title the text is just
   * the URL; with neither, the listening_to string receives an empty string.
   */
  private String describeItem(AudioItem item)
  {
    String trackInfo = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && (title.length() > 0))
      {
        String artist   = item.artist;
        String album    = item.album;
        String date     = item.date;
        
        boolean hasArtist  = ((artist  != null) && (artist.length()  > 0));
        boolean hasAlbum   = ((album   != null) && (album.length()   > 0));
        boolean hasDate    = ((date    != null) && (date.length()    > 0));
        
        if (hasArtist || hasAlbum || hasDate)
        {
          Date d;
          String text = title + " (";
          if (hasArtist)
          {
            text += artist;
            
            if (hasAlbum)
            {
              text += ", ";
              text += album;
            }
            
            if (hasDate)
            {
              // The date string is parsed and shown as a short date with an abbreviated month,
              // formatted for the device's locale.
              d = DateParser.parse(date);
              text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH); 
            }
          }
          else if (hasAlbum)
          {
            text += album;
            if (hasDate)
            {
              d = DateParser.parse(date);
              text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH); 
            }
          }
          else
          {
            if (hasDate)
            {
              d = DateParser.parse(date);
              text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH); 
            }
          }
          title = text + ")"; 
        }
        
        trackInfo = (title.length() > 0 ? title + " " : title) + item.url;
      }
      else
      {
        String url = item.url;
        if (url != null && (url.length() > 0))
          trackInfo = item.url;
      }
    }

    return getString(R.string.listening_to, trackInfo);
  }
  
  /**
   * Creates the adapter on the first call, or otherwise pushes the current playlist and cache
   * service into the existing one; it then restores the saved scroll position and runs any pending
   * auto play.
   */
  private void refreshAdapter()
  {
    PlaylistAdapter adapter;
    
    if (recyclerView == null)
      return;

    // Specify an adapter
    if (recyclerView.getAdapter() == null)
    {
      adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38637);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        // A null cache service is not pushed, so an adapter keeps the one it already has.
        if (audioCacheService != null)
          adapter.setCacheService(audioCacheService);
        
      }
    }
    
    restoreScrollPosition();
    
    if (playlist != null && audioService != null)
    {
      // If highest priority to play a particular track
      boolean isSame;
      // Auto play here starts only when the service is started, or paused on another playlist;
      // autoPlayTrack is reset either way, so a request that does not start is dropped.
      if (autoPlayTrack >= 0)
      {
        isSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStarted() || (audioService.isPaused() && !isSame))
          playPlaylistTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        isSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStarted() || (audioService.isPaused() && !isSame))
          playPlaylistTrack(0);
      }
      
      autoPlayPending = false;
    }
  }
  
  /**
   * Supplies the shuffle mode given to built, loaded and expanded playlists and the mode the
   * shuffle indicator starts from.
   */
  private Playlist.ShuffleMode getPlayOrder()
  {
    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    
    if (playOrder == null)
    {
      if (playlist != null)
        playOrder = playlist.shuffleMode;
      else if (audioService != null)
        playOrder = audioService.getShuffleMode();
      else
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    return playOrder;
  }
  
  /**
   * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
   * list there.
   */
  private void restoreScrollPosition()
  {
  // Restore scroll position to last-known good
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }
  
  /**
   * Stores the first completely visible row, plus the playlist's playback state name and current
   * index, in this activity's private preferences; onPause and the refresh action call it.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      // Get position to save
      int listFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

      // Treat "not yet laid out" as zero
      if (listFirstVisibleItem == RecyclerView.NO_POSITION)
        listFirstVisibleItem = 0;
  
      // Get preferences for activity
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor prefsEdit = prefs.edit();
  
        if (prefsEdit != null)
        {          
          // Position
          prefsEdit.putInt("listIndex", listFirstVisibleItem);
          
          if (playlist != null)
          {
            prefsEdit.putString("playerState", playlist.playbackState.name());
            prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          // Commit to disk
          prefsEdit.commit();
        }
      }
    }
  }
  
  /**
   * True only when the service is bound and holds a list that isSameAs the shown one; service
   * broadcasts, the context menu and the prev and next buttons depend on it.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean isTrue = ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    return isTrue;
  }
  
  /**
   * Below API 23 (M) writing system settings needs no runtime grant, so the method returns true
   * there.
   */
  private boolean canWriteSettings()
  {
    boolean isTrue = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      isTrue = Settings.System.canWrite(this);
    return isTrue;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not a phone,
   * which setRingtone uses to refuse a ringtone.
   */
  private boolean isPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Setting a ringtone is refused unless external storage reports MEDIA_MOUNTED.
   */
  static private boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  // Progress spinner control methods
  private void startRefreshAnimation()
  {
    // With the refresh item present, the refresh_progress layout replaces its icon; otherwise the
    // request is deferred through progressWhenReady.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * Clears the deferred request too, so a later onCreateOptionsMenu does not start the animation.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    progressWhenReady = false;
  }

  /**
   * Applies the mode to the service and the playlist, saves its name under REPEAT_MODE in a
   * separate shared preferences file, and shows the message when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences prefs = getSharedPreferences("com.valtavio.RickWarrenTeachings.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null)
      {
        prefsEdit.putString("REPEAT_MODE", repeatMode.name());
        prefsEdit.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      // One Toast is created and reused, so a new message replaces the text of the previous one.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
//***********************************
//* Manage playlist
//***********************************
  
  private void loadPlaylist(long maxAge_ms)
  {
      // Asks the playlist manager service to load the JSON file with the given maximum age; the
      // outcome arrives as one of the broadcasts PlaylistManagerReceiver handles.
      Intent intent = new Intent("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.action.LOAD", null, this, Podcast38637_PlaylistManager.class);
      intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILENAME", "Podcast38637_playlist.json");
      intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_ms);
      startService(intent);
  }
  
  /**
   * Publishes a playlist built without the track arrays, but with the same id and modes, through
   * setCurrentPlaylist; it then starts the EXPAND action with the track resource arrays and
   * SAVE_AFTER_EXPANDING set. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the animation
   * started at the end.
   */
  private void expandPlaylist()
  {
    // Expand changing contents and filenames
    Intent intent = new Intent("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast38637_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.playlistId = "Podcast38637/podcast_playlist_0";

    builder.expansionMode = Playlist.ExpansionMode.MANUAL;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.episodeClassName = "com.valtavio.RickWarrenTeachings.Podcast38637_Episode";
    
    Podcast38637_PlaylistManager.setCurrentPlaylist(builder.build());
    
    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38637_track_files);
    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38637_track_titles);
    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38637_track_descriptions);
    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38637_track_types);

    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILENAME", "Podcast38637_playlist.json");
    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    
    startRefreshAnimation();
  }

  /**
   * The list to save goes through the manager's static holder; only the file name travels in the
   * intent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.action.SAVE", null, this, Podcast38637_PlaylistManager.class);
    intent.putExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.FILENAME", "Podcast38637_playlist.json");
    Podcast38637_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the new playlist to the service, keeping the service's
  // current track when both lists describe the same playlist.
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // A service without a list skips the index matching and simply receives the new list below.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.initialize();
        // Both callers assign the new list to the playlist field first, so this compares the
        // service's list with the new list object; when they are the same object the index copy is
        // skipped.
        if (!servicePlaylist.isSameObject(playlist))
        {
          // A service on an unrelated playlist is left untouched and keeps its own list.
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          // Ensure new list is at same current track as the service's list.
          int playlistIndex = servicePlaylist.getCurrentIndex();
          // The service list's index is reused while it still points at the service's current
          // item; otherwise the item is looked up in the new list, first as an item and then by
          // URL, and -1 results when nothing matches.
          if ((playlistIndex == -1) || !AudioItem.isSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              playlistIndex = newPlaylist.indexOf(currentItem);
              if (playlistIndex == -1)
                playlistIndex = newPlaylist.indexOf(currentItem.url);
            }
            else
            {
              playlistIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(playlistIndex))
            newPlaylist.setCurrentIndex(playlistIndex);
        }
        
        // The new list takes over the service's playback state, so rows show the same state after
        // the swap.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

//***********************************
//* Ringtones and permissions
//***********************************

  private void choosePermissionAndSetRingtone(int permissionType, int itemIndex)
  {
    // Records the request, then sets the ringtone at once when WRITE_EXTERNAL_STORAGE is granted;
    // otherwise asks for it, first through a rationale dialog when the system says one should be
    // shown.
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // OK requests the permission with the pending type as request code; Cancel clears
                // the pending request.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                  ActivityCompat.requestPermissions(Podcast38637.this,
                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                }
                else
                {
                  pendingPermissionType = -1;
                  pendingItemIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
              }
            });
        return;
      }
      
      // The request code is the permission type, 1 to 3, which onRequestPermissionsResult switches
      // on.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
      return;
    }
    
    // Types outside 1 to 3 do nothing, and the pending request is cleared below in every case.
    switch (permissionType)
    {
      case 1:
        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Opens the system screen that lets this package write settings, with request code 50;
   * onActivityResult checks canWriteSettings again and resumes with the pending values.
   */
  private void requestWriteSettingsPermission(int permissionType, int itemIndex)
  {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              // The intent action string is the platform's ACTION_MANAGE_WRITE_SETTINGS, and the
              // data URI names this app's package.
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.valtavio.RickWarrenTeachings"));
              startActivityForResult(intent, 50);
            }
            else
            {
              pendingPermissionType = -1;
              pendingItemIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Both buttons share clickListener, which tells them apart by the which argument; cancelListener
   * handles the dialog being cancelled without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The checks run in this order: storage, playlist, valid index, not a live stream, and telephony
   * for TYPE_RINGTONE only. The first failure shows a toast and returns.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    
    // isValidIndex guards getItem, so an out-of-range index ends in the could-not-get-item toast.
    AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    
    if (item.streamType.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    
    // Notification and alarm sounds are still allowed on a device without telephony.
    if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    
    // The service receives the item itself, the playlist's audio folder and the RingtoneManager
    // type.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
    intent.putExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Anything else throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Sets the playlist's current index, hands the list to the service and starts the play action
   * with the index and any saved resume position. The item comes from the adapter, so nothing
   * plays before the adapter exists or for a position it cannot resolve.
   */
  private void playPlaylistTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    
    // recyclerView is set in onCreate, so it is dereferenced here without a check.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(index) : null);
    
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaylistActive(true);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", index);
      
      // Resume from the saved position, if any
      if (audioCacheService != null)
      {
        // A negative value means no saved position, and SEEK_TO is left out.
        int seekTo = audioCacheService.getCacheIndex(item.url);
        if (seekTo >= 0)
          intent.putExtra("com.valtavio.RickWarrenTeachings.extra.SEEK_TO", seekTo);
      }
      
      startService(intent);
      // Clearing the cached view makes the next setTrackTitle look up R.id.track_title again.
      trackTitleView = null;
      
      // When the service is not bound yet, the same play intent is used to bind, and
      // serviceBindRequested stops onStart from binding a second time.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
//***********************************
//* Broadcast receivers
//***********************************

// Fields
  private LocalBroadcastManager localBroadcastManager;

  
  /*
   * Handle broadcasts from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every action is dropped unless the service is on this playlist, so playback of another
      // list does not move this screen's seek bar or list.
      if (!isPlayingThisPlaylist())
        return;
      
      if ("com.valtavio.RickWarrenTeachings.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.STATE");
        int playerType = intent.getIntExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 0);
        
        // A state change redraws all rows, since any row's status icon may depend on it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      
      else if ("com.valtavio.RickWarrenTeachings.broadcast.POSITION_CHANGED".equals(action))
      {
        // seekBar is cleared in onStop, so position updates are skipped while it is null.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.valtavio.RickWarrenTeachings.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }

      else if ("com.valtavio.RickWarrenTeachings.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE");
        // The error replaces the track title and is kept in statusText, so it survives recreation.
        if (error != null)
          setTrackTitle(error);
      }
    }
  }
  
  /*
   * Handle broadcasts from the SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // No action is taken on ringtone results
      String action = intent.getAction();
    }
  }
  
  /*
   * Handle broadcasts from the PlaylistManagerService.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // For LOADED and EXPANDED, thisIsService is computed against the list shown before
      // replacement: true when the service has no list or one equal to that old list.
      if ("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Get current playlist from static object to reduce intent size
          boolean thisIsService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getPlayOrder();
          
          Playlist loadedPlaylist = Podcast38637_PlaylistManager.getCurrentPlaylist();
          
          if (loadedPlaylist != null)
          {
            // The loaded list replaces the shown one with repeat OFF and the current play order,
            // is synced with the service, shown, and written back through savePlaylist.
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            
            syncWithServicePlaylist(playlist);
            
            refreshAdapter();
            // The EXPANDED branch below leaves out this save, since the expand request already
            // carries SAVE_AFTER_EXPANDING.
            savePlaylist();
            if (thisIsService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
            
            supportInvalidateOptionsMenu();
          }
      }
      
      else if ("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // If no list or its old, get new one
        expandPlaylist();
      }
      
      else if ("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Get current playlist from static object to reduce intent size
          boolean thisIsService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getPlayOrder();
          
          Playlist expandedPlaylist = Podcast38637_PlaylistManager.getCurrentPlaylist();
          
          if (expandedPlaylist != null)
          {
            playlist = expandedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            
            syncWithServicePlaylist(playlist);

            refreshAdapter();
            if (thisIsService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
            
            supportInvalidateOptionsMenu();
          }
          
          // The animation stops even when the manager published no list.
          stopRefreshAnimation();
      }
      
      else if ("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Ignored
      }
      
      else if ("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status;
        PlaylistStatus playlistManagerStatus;
        
        status = intent.getStringExtra("com.valtavio.RickWarrenTeachings.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // An unknown status name makes valueOf throw IllegalArgumentException; only
          // ERROR_EXPANDING has an effect, stopping the refresh animation.
          playlistManagerStatus = PlaylistStatus.valueOf(status);
          
          switch (playlistManagerStatus)
          {
            case ERROR_EXPANDING :
            {
              stopRefreshAnimation();
              break;
            }
            
            default :
            {
              break;
            }
          }
        }
      }
    }
  }
  
  /*
   * Handle broadcasts from the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      // Any cache status change redraws all rows.
      if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      
      else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String url = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (playlist != null))
        {
          playlist.indexOf(url);
        }
      }
      
      else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DELETED".equals(action))
      {
        // The toast appears only when the deleted URL belongs to this playlist.
        String url = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (playlist != null))
        {
          int inPlaylistNumber = playlist.indexOf(url);
          if (inPlaylistNumber != -1)
            Toast.makeText(Podcast38637.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      
      else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.LOADED".equals(action))
      {
        // Only a load of the shared cache file or of this screen's own cache file starts a new
        // reconciliation pass and a redraw.
        String filename = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
        if ((filename != null) && 
            (filename.equals("audio_cache.dat") || filename.equals("Podcast38637_cache.dat")))
        {
          cacheStatusTask = new CacheStatusTask();
          if (cacheStatusTask != null)
            cacheStatusTask.execute();
          
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }

      else if ("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE");
        if ((error != null) && (error.length() > 0))
          Toast.makeText(Podcast38637.this, error, Toast.LENGTH_LONG).show();
      }
    }
  }
  

//********************************
//* Implementation of PlaylistAdapter.ContextMenuCreator interface
//********************************
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
  // If a real track
    if ((playlist == null) || !playlist.isValidIndex(position))
      return;
    
    // The header uses the track title, or the generic context menu title when the item is null.
    AudioItem item = playlist.getItem(position);
    if (item != null)
      menu.setHeaderTitle(item.title);
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

  // Offer to download if track not saved to cache
    if (audioCacheService != null)
    {
      // Downloadable remote tracks that are not yet downloaded get download and stream options. All
      // other tracks get play controls.
      if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.url))
      {
      // Offer to download (and play) if the item isn't already downloading,
      // downloaded or playing and option enabled.
        if (downloadOptionsEnabled)
        {
          // Example: NONE or STOPPED offers both download-and-play and download; STREAMING offers
          // download only; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offer neither.
          CacheItem.CacheItemStatus status = audioCacheService.getItemStatus(item.url);
          boolean downloading = (status == CacheItem.CacheItemStatus.QUEUED) ||
            (status == CacheItem.CacheItemStatus.DOWNLOADING) ||
            (status == CacheItem.CacheItemStatus.DOWNLOADED) ||
            (status == CacheItem.CacheItemStatus.PLAYING);
          if (!downloading)
          {
            if (audioCacheService.getItemStatus(item.url) != CacheItem.CacheItemStatus.STREAMING)
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            // Menu items use the group id as the action code and the item id as the row position;
            // onContextItemSelected decodes both.
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
        
        // Offer to cancel if downloading
        boolean cancel = (audioCacheService.getItemStatus(item.url) == CacheItem.CacheItemStatus.DOWNLOADING);
        if (cancel)
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

        // Stream appears unless the item is streaming, downloading, downloaded or playing, so a
        // QUEUED item still gets it.
        CacheItem.CacheItemStatus status = audioCacheService.getItemStatus(item.url);
        boolean streamEnabled = (status != CacheItem.CacheItemStatus.STREAMING) &&
            (status != CacheItem.CacheItemStatus.DOWNLOADING) &&
            (status != CacheItem.CacheItemStatus.DOWNLOADED) &&
            (status != CacheItem.CacheItemStatus.PLAYING);
        if (streamEnabled)
        {
          menu.add(14, position, 0, R.string.audio_context_menu_stream);
        }

        // isCurrentTrack implies a bound service, so audioService is dereferenced below on that
        // condition without a separate null check.
        boolean isCurrentTrack = (isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
        
        if (isCurrentTrack && audioService.isPlaying())
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        
        // Rewind is offered for the current track when the service position is past 0, and for
        // other tracks when a saved position is past 0.
        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
        {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          if ((audioService != null) && (audioService.getPosition() > 0))
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        else if (audioCacheService.getCacheIndex(item.url) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        boolean isCurrentTrack = (isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
        // In this branch the row's state comes from the playlist: Play unless it is the current
        // track in Playing state, Pause during Playing or Preparing, Stop unless Stopped.
        AudioService.PlaybackState playbackState = playlist.playbackState;
      
        if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing))
          menu.add(15, position, 0, R.string.audio_context_menu_play);
        
        if (isCurrentTrack)
        {
          if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          
          if (playbackState != AudioService.PlaybackState.Stopped)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
  
          // If current track's position is beyond its beginning, offer rewind
          if ((audioService != null) && (audioService.getPosition() > 0))
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        else
        {
          // If saved position is beyond its beginning, offer rewind
          if (audioCacheService.getCacheIndex(item.url) > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        // Delete is offered only for items the cache service reports as downloaded.
        if ((item != null) && audioCacheService.isDownloaded(item.url))
        {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }

      }
    }
    
  // Provide option to share
    if (shareEnabled)
    {
      // Share is added for any valid row, whether or not the cache service is bound.
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id carries the row position; -1 goes straight to the base class.
    int position = menuItem.getItemId();
    if (position == -1)
      return super.onContextItemSelected(menuItem);

    int groupId = menuItem.getGroupId();
    // Group 6 keeps the item and opens progress dialog 3, whose onPrepareDialog starts the fetch.
    if (groupId == 6)
    {
      // Track info
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId)
    {
      case 1:
        // The write-settings check comes first; the storage permission is checked after it inside
        // choosePermissionAndSetRingtone.
        if (internalRingtoneEnabled)
        {
          if (canWriteSettings())
            choosePermissionAndSetRingtone(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;

      case 2:
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
            choosePermissionAndSetRingtone(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;

      case 3:
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
            choosePermissionAndSetRingtone(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;

      case 4:
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              String subject = describeItem(item);
              subject = (subject.length() == 0 ? getString(R.string.listening_to, AppStrings.getDefaultTitle(this, defaultSwatchColor)) : subject);
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, subject);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;

      case 11:
        // Download and play
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if ((item != null) && item.isDownloadable() && !item.streamType.isLive())
          {
            // The pending play intent travels with the download request, either through the bound
            // cache service or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent when that service
            // is not bound.
            int requestCode = RequestCodes.nextCode();
            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, item.title, requestCode);
            if (playIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(item.url, false, true, playIntent);
              }
              else
              {
                Intent intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", item.url);
                intent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", true);
                intent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY_INTENT", playIntent);
                startService(intent);
              }
              buildAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if ((item != null) && item.isDownloadable() && !item.streamType.isLive())
          {
            // Without a bound cache service the download is requested through a started-service
            // intent with AUTOPLAY false.
            if (audioCacheService == null)
            {
              Intent intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", item.url);
              intent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              audioCacheService.downloadItem(item.url, false);
            }
          }
        }
        break;

      case 13:
        // Cancel download
        if ((playlist != null) && (audioCacheService != null))
        {
          // Cancel needs a bound cache service; otherwise the selection does nothing.
          AudioItem item = playlist.getItem(position);
          if (item != null)
            audioCacheService.cancelDownload(item.url);
        }
        break;

      // Stream and play share the same path through playPlaylistTrack.
      case 14:
      case 15:
        // Stream or play
        playPlaylistTrack(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          // Pause and stop act only when this row is the service's current track of this same
          // playlist; for other rows the selection still counts as handled.
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        // Stop
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        // Rewind
        if ((audioService != null) && (playlist != null))
        {
          // For the service's current row the service seeks to 0 and the saved position is reset;
          // for any other row only the saved position is reset, and only when the cache service is
          // bound.
          boolean rewound = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemPosition(playlist.getUrl(position), 0);
            rewound = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemPosition(playlist.getUrl(position), 0);
            rewound = true;
          }
          
          if (rewound)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      case 19:
        // Delete
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            // Without a bound cache service the deletion is requested through a started-service
            // DELETE intent.
            if (audioCacheService == null)
            {
              Intent intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", item.url);
              startService(intent);
            }
            else
            {
              audioCacheService.deleteItem(item.url);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }


//********************************
//* Implementation of PlaylistAdapter.ItemClickListener
//********************************

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored. The launch is handed to AdLoader wrapped in an
    // ActivityStarter rather than started directly.
    if (position < 0)
      return;
    
    Intent intent = new Intent(this, Podcast38637_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    // Save list in case got expanded
    Podcast38637_PlaylistManager.setCurrentPlaylist(playlist);
    
    AdLoader.loadAd(this, new ActivityStarter(this, intent));
  }
  
  
//********************************
//* Implementation of OnClickListener interface
//********************************

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
  
  // Handle click
    int viewId = view.getId();
    Intent intent = null;

    if (viewId == R.id.play)
    {
      // Play hands the list to the service first, then starts it at the playlist's current index,
      // or 0 without a playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 2);
        startService(intent);
        
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
      {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
      {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    
    else if (viewId == R.id.prev)
    {
      // When the service is on this playlist it moves the track; otherwise only the local current
      // index moves and the list redraws to show it.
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
      {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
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
      {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    
    else if (viewId == R.id.indicator_shuffle)
    {
      // Get current state and change to next
      Playlist.ShuffleMode shuffle = getPlayOrder();
      String shuffleText;

      if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
      {
        shuffle = Playlist.ShuffleMode.SHUFFLE;
        shuffleText = getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        shuffleText = getString(R.string.audio_shuffle_is_off);
      }
    }
      
    else if (viewId == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode from the
      // playlist; without a playlist it starts from OFF.
      Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Get current state and change to next
      switch (repeat)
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


// Fields
  private Toast toast = null;
  
  private int currentFlags = -536870913;


// Manage data
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private int previousFlags = -536870913;
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Returning from the write settings screen
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Resumes only when both pending values survived; they are not kept in instance state, so
        // a recreated activity drops the request.
        if (pendingPermissionType != -1 && pendingItemIndex != -1)
            choosePermissionAndSetRingtone(pendingPermissionType, pendingItemIndex);
      }
      else
      {
        pendingPermissionType = -1;
        pendingItemIndex = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the ringtone type from choosePermissionAndSetRingtone. The pending
    // values are cleared afterwards for every code, including codes passed on to the base class.
    switch (requestCode)
    {
      case 1:
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Returning to the screen refreshes an expandable list: an EXPANDED status leads to a new
    // expansion, a SAVED status to a load that accepts a file up to a day old, and any other
    // status does nothing.
    if (playlistExpandable)
    {
      AdLoader.reload();
            
      PlaylistStatus playlistStatus = Podcast38637_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        long maxAge_ms = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge_ms);
      }
    }
  }
  
  @Override
  public void onDestroy()
  {
    // Cancelling the fetch and clearing pendingTrackItem stops a late result from opening a dialog
    // on a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    // Make sure Android isn't holding on to objects.
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    // The ad is loaded again into the same content ad container used in onCreate.
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // Left out when null; onCreate then reads null from getParcelable.
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The scroll offset is read from the live dialog view, so a restored dialog reopens at the
    // same place.
    if (showingTrackInfo && (trackInfoView != null))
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  public void onStart()
  {
  // Call superclass
    super.onStart();
  
  // Set play parameters
    defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
    
  // Connect to audio service
    if (!serviceBound && !serviceBindRequested)
    {
      // The flag is set before binding so a second onStart before the connection callback does not
      // bind again.
      serviceBindRequested = true;
      
      // The START intent carries player type 2, the same value the activity assigns to the service
      // after connecting.
      Intent intent = new Intent("com.valtavio.RickWarrenTeachings.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.valtavio.RickWarrenTeachings.extra.PLAYER_TYPE", 2);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
  // Connect to audio cache service
    if (!audioCacheBound && !audioCacheConnecting)
    {
      audioCacheConnecting = true;
      
      Intent intent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      
      // Start the service and bind to it
      startService(intent);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }
    else if (audioCacheBound)
    {
      // When still bound, the cache file switch and merge are repeated without waiting for a
      // connection callback.
      if (audioCacheService != null)
      {
        audioCacheService.switchCache("audio_cache.dat");

        // Ensure lists are merged in.
        audioCacheService.mergeAndDeleteFile("Podcast38637_cache.dat");
      }
    }
    
  // Register for broadcasts
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DELETED");
      filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.LOADED");
      filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.broadcast.STATE_CHANGED");
      filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.POSITION_CHANGED");
      filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.TRACK_CHANGED");
      filter.addAction("com.valtavio.RickWarrenTeachings.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
      
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.valtavio.RickWarrenTeachings.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }
  
  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Podcast38637_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheStatusTask != null)
    {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    
    // If service was bound or a bind is pending, unbind and release reference
    if (serviceBound || serviceBindRequested)
    {
      // unbindService runs even when only a bind was requested; both flags are then reset so the
      // next onStart binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // The adapter drops its cache service before the service is unbound below.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheService(null);

    
    // requestSave receives the cache service before the field is cleared below; the field is null
    // when the service never connected.
    AudioCacheService.requestSave(this, audioCacheService);
    
    if (audioCacheBound || audioCacheConnecting)
    {
      unbindService(cacheServiceConnection);
      audioCacheBound = false;
      audioCacheConnecting = false;
      audioCacheService = null;
    }
    
  // Cancel broadcasts
    if (audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Release references to views
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  @Override
  public void onPause()
  {
    // Saving in onPause means the position is stored whenever the activity leaves the foreground,
    // before onStop or a recreation.
    super.onPause();
  
    // Save current scroll position
    saveScrollPosition();
    
    // Reset
    retainingInstance = false;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }

// Status text methods
  
  private void setTrackTitle(String title)
  {
    // statusText keeps the text for instance state; the view is looked up lazily and again after
    // playPlaylistTrack clears it.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String text)
  {
    // The view is looked up once and reused for later updates.
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 is ignored, so toolbarSwatch keeps its previous value.
    if (swatchColor != -1)
      toolbarSwatch = swatchColor;
  }
  
  
//***********************************
//* Track info
//***********************************
  
// Fields
  private View trackInfoView;
  /**
   * These fields hold what dialog 2 shows; showTrackInfo or the TrackInfoCallback fill them,
   * instance state carries them, and onPrepareDialog reads them.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is meant to be visible; OK and cancel set it false so it is not restored.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched: set when group 6 is chosen, cleared when a fetch ends,
   * is cancelled, or the activity is destroyed.
   */
  AudioItem pendingTrackItem;

  TrackInfoTask trackInfoTask;
  /**
   * A live stream whose URL equals this value skips the metadata query and shows empty stream
   * details.
   */
  volatile String lastBadHtml;
  
// Utility methods
  private void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    // Dialog changes are posted to the handler, which was created on the main thread with the
    // activity, so they run there whatever thread delivers the result.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null)
    handler.post(new Runnable()
    {
      @Override
      public final void run()
      {
          // Removing dialog 3 discards the progress dialog, so a later request creates a fresh
          // one.
          removeDialog(3);
  
          // A null or empty result shows the item title with no stream status text.
          if ((result == null) || (result == DownloadResult.empty()))
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            // Format lines in order to get carriage returns
          String newLine = System.getProperty("line.separator");
          String title = item.title;

          // If description
          String trackTitle;
          // Example: title "News" and now-playing text "Song" give "News", two line separators,
          // then "Song".
          if (result.getNowPlaying().length() > 0)
          {
            trackTitle = title + newLine + newLine + result.getNowPlaying();
          }
          else
          {
            trackTitle = title;
          }

          
          // The status block has one line each for online state, current and total listeners,
          // peak, maximum and bitrate; any nonzero onlineStatus selects the online string.
          String shoutcastText =
              getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newLine +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoTitle = trackTitle;
            trackInfoShoutcast = shoutcastText;
          }

          
    // Live streams show no artist, album or year, keep the item's description and reset the scroll
    // offset to 0.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(2);
    
    isNewBadHtml(item.url);
      }
    });
  }
  
  private boolean isNewBadHtml(String url)
  {
    // True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
    return ((url != null) && !url.equals(lastBadHtml));
  }
  
  
//***********************************
//* Dialogs
//***********************************
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track info view and dialog 3 the progress spinner shown while fetching;
    // other ids go to the base class. As managed dialogs they are created once and prepared before
    // each showing.
    Dialog dialog = null;
    AlertDialog.Builder builder;
    LayoutInflater inflater;

    switch (id)
    {
      default :
      {
        return super.onCreateDialog(id);
      }
      
    // Track info dialog
      case 2 :
      {
        // Initialize
        inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
        // Build dialog
        builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                      // Mark as hidden so that it isn't restored.
                      showingTrackInfo = false;
                    }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                // Cancelling the dialog clears the flag the same way the OK button does.
                showingTrackInfo = false;
              }
            });
        
        dialog = builder.create();
        
        break;
      }
      
    // Getting track info dialog
      case 3 :
      {
        // Initialize
        String message = getString(R.string.getting_track_info);
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        
        // Cancelling the spinner cancels the fetch and removes dialog 3 so the next request
        // recreates it; with no fetch running nothing happens.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        
        break;
      }
    }
    
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2 :
      {
        // Returns early when the dialog is not meant to show or its view was never inflated.
        if (!showingTrackInfo || (trackInfoView == null))
          return;
        String subtitle;
        
      // Title
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          // An empty or null title shows the no-title string instead.
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        
      // Artist
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section (heading, divider line, text) is shown only for non-empty text and is GONE
        // otherwise, so a live stream shows title, stream status and description only.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          subtitle = trackInfoArtist;
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(subtitle);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.GONE);
          if (artistTextView != null)
            artistTextView.setVisibility(View.GONE);
        }

      // Album
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          subtitle = trackInfoAlbum;
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null)
          {
            albumTextView.setText(subtitle);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.GONE);
          if (albumTextView != null)
            albumTextView.setVisibility(View.GONE);
        }

      // Year
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          subtitle = trackInfoYear;
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null)
          {
            yearTextView.setText(subtitle);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.GONE);
          if (yearTextView != null)
            yearTextView.setVisibility(View.GONE);
        }

      // Shoutcast info
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          subtitle = trackInfoShoutcast;
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(subtitle);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null)
            shoutcastTextView.setVisibility(View.GONE);
        }

        
      // Description
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          subtitle = trackInfoDescription;
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(subtitle);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Scroll to position
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted to run later, while the new text has not yet been laid out;
              // trackInfoScrollY is 0 for fresh info and the saved offset after a restore.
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
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }

        break;
      }
    
      // Live streams are queried with MetadataTask unless the URL equals lastBadHtml. Assets are
      // read with AssetInfoTask, and all other tracks with UrlInfoTask.
      case 3 :
      {
        // After recreation, a restored pendingTrackItem starts the fetch again here; with nothing
        // pending the spinner is simply removed.
        if (pendingTrackItem != null)
        {
        // Start getting information about track
          final AudioItem item = pendingTrackItem;
          // Live streams are queried for stream metadata; other items are read for their tags.
          if (item.streamType.isLive())
          {
            String url = item.url;
            
            if (isNewBadHtml(url))
            {
              // Keep for retry
              pendingTrackItem = item;
              
              // The metadata result goes through showTrackInfo, which posts the dialog work to the
              // main thread.
              MetadataTask downloader = new MetadataTask(new DownloadResultListener()
              {
                @Override
                public void onDownloadFinished(DownloadResult result)
                {
                  showTrackInfo(item, result);
                }
              });
              trackInfoTask = downloader;
              downloader.execute(new String[]{url});
            }
            else
            {
              showTrackInfo(item, DownloadResult.empty());
            }
          }
          else
          {
            pendingTrackItem = item;
            // Non-live items get full tag details: title, artist, album, date as year, and
            // description.
            TrackInfoCallback downloader = new TrackInfoCallback()
            {
              @Override
              public void onDownloadFinished(final AudioItem info)
              {
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                      removeDialog(3);

                      // The fetched tags replace whatever the previous dialog showed, and the
                      // scroll offset starts at 0.
                      trackInfoTitle = info.title;
                      trackInfoArtist = info.artist;
                      trackInfoAlbum = info.album;
                      trackInfoYear = info.date;
                      trackInfoShoutcast = "";
                      trackInfoDescription = info.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
              }
            };
            
            // Asset tracks are opened from the app's assets, prefixed with the playlist's audio
            // folder when one is set; a failed open shows the item's own title and description
            // instead.
            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(downloader);
              trackInfoTask = task;
              try
              {
                String url = item.url;
                String folder = playlist.audioFolder;
                // Example: folder "audio" and URL "a.mp3" give the asset path "audio/a.mp3"; a
                // null or empty folder leaves the URL as it is.
                if ((folder != null) && !"".equals(folder))
                  url = folder + "/" + url;
                AssetFileDescriptor afd = getAssets().openFd(url);
                task.execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException e)
              {
                e.printStackTrace();
            
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null)
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
              });
              }
            }
            else
            {
              // Items that are neither live nor assets are read from their URL by a UrlInfoTask.
              UrlInfoTask task = new UrlInfoTask(downloader);
              trackInfoTask = task;
              String url = item.url;
              task.execute(new String[]{url});
            }
          }
        }
        else
        {
          // With nothing pending, the spinner is removed on the main thread.
          if (handler != null)
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
          
        }
        
        break;
      }
    }
  }

@Override
public Object onRetainCustomNonConfigurationInstance()
{
  // Called only when the activity is destroyed for a configuration change; onPause resets the flag
  // to false.
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
}

}
