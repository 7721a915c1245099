/*
 * An IntentService that loads a playlist from a file, expands it into a full track list from
 * string-array resources, and saves it, all on its worker thread, reporting each outcome through
 * local broadcasts. The progress status is kept both in a volatile field and in SharedPreferences,
 * so the static helpers can query it from other components. A loaded or expanded playlist is kept
 * in the static currentPlaylist and only its id is broadcast; EXPAND and SAVE read that field, so
 * they rely on an earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand by setting flags that the worker checks after loading or building.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38637_PlaylistManager extends IntentService {

	/**
	 * ACTION_BASE and BCAST_BASE hold the same text, so the prefix from getActionPrefix matches
	 * both the action names and the broadcast names; only the "action." or "broadcast." segment
	 * tells them apart.
	 */
	private static final String ACTION_BASE =
			"com.valtavio.RickWarrenTeachings.Podcast38637." +
					"PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BCAST_BASE =
			"com.valtavio.RickWarrenTeachings.Podcast38637." +
					"PlaylistManager.";
	private static final String BCAST_ACTION_PLAYLIST_LOADED     = BCAST_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = BCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_ACTION_PLAYLIST_EXPANDED   = BCAST_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ACTION_PLAYLIST_SAVED      = BCAST_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ACTION_ERROR               = BCAST_BASE + "broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the podcast number, unlike the action and broadcast names.
	 */
	private static final String EXTRA_BASE =
			"com.valtavio.RickWarrenTeachings." +
					"PlaylistManager.extra.";
	private static final String EXTRA_FILENAME                   = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID               = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * createLoadIntent puts 0 here, which loadPlaylist treats as no age limit; when the extra is
	 * absent, onHandleIntent falls back to 1000*60*60*24 = 86,400,000 ms (one day).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                     = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID                = EXTRA_BASE + "PLAYLIST_ID";
	private static final String PREFS_NAME = "com.valtavio.RickWarrenTeachings.Podcast38637.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	private        LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean        cancelled = false;

	/**
	 * Reads the persisted status, so callers see the last state any instance stored; with no
	 * stored key it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses commit, a synchronous write, so a readStatus call made right afterwards sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step; broadcastError and the not-loaded broadcast
	 * report the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS, this.status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast38637_PlaylistManager() {
		super("Podcast38637_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast38637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The loader is stored in the field before read starts, so a CANCEL can mark it mid-read. A
	 * result comes back only if the read was neither cancelled nor failed and the age fits; for
	 * example, with maxAge 86,400,000 and a file stamped two hours before loaderStart, age is
	 * 7,200,000 and the status becomes FRESH. A timestamp after loaderStart gives a negative age
	 * and STALE. A cancelled or failed read that throws nothing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist  result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loaderStart = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = loaderStart - loader.timestampMillisecs;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The playlist is wrapped in a new PlaylistLoader that replaces the loader field; onDestroy
	 * leaves that loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The current status goes with every error, so receivers can tell which stage failed; the
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before any onStartCommand or
		// onHandleIntent call, so it is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is not cancelled, so an in-progress save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel it
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() ||expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readStatus reports loading
				// even for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);
				// retrieve intent extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load the playlist from the file system
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result: a playlist that loaded in full is dropped
					// if any flag shows a cancel. The expander check can only see an expander left
					// by an earlier EXPAND in this instance.
					if (cancelled ||
						(loader   != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// if the playlist was loaded successfully
							if (playlist != null) {
								// broadcast successfully loaded playlist
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// keep the loaded playlist in the static currentPlaylist field
								// and only broadcast its id
								setCurrentPlaylist(playlist);
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								// all finished - return to calling activity
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							// report problem to calling activity
							Intent bcastIntent = new Intent();
							// The status sent here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							bcastIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist euro = null;

				// Expansion starts from the static playlist; if none is set, ERROR_EXPANDING is
				// broadcast with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// retrieve intent extras
					String   playlistId        = playlist.id;
					int      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String   filename   = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the flag is true and the filename is not
					// empty; a missing (null) filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean  save = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						euro = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the id, description and URL and image prefixes and
							// suffixes from the current playlist, and the four resource arrays are
							// passed together to addTracks.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.description);
							if (expander != null) {
								String[] files  = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.urlPrefix = playlist.urlPrefix;
								builder.urlSuffix = playlist.urlSuffix;
								builder.imgUrlPrefix = playlist.imgUrlPrefix;
								builder.imgUrlSuffix = playlist.imgUrlSuffix;
								euro = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel during the build discards a built
					// playlist and broadcasts CANCELLED_EXPANDING instead.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and before the broadcast. The save runs after the broadcast, so
					// receivers see EXPANDED before the status moves to SAVING.
					if (euro != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(euro);
						if (euro != null) {
							// broadcast successfully expanded playlist
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// keep the expanded playlist in the static currentPlaylist field
							// and only broadcast its id
							setCurrentPlaylist(euro);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, euro.id);

							// all finished - return to calling activity
							broadcastManager.sendBroadcast(bcastIntent);
						}
						if (save) {
							savePlaylist(euro, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				// retrieve intent extras
				Playlist playlist = currentPlaylist;
				String   filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
				// the work was taken care of in onStartCommand
			}
		}
	}
}
