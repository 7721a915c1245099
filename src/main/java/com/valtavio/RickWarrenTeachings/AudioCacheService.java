/*
 * Keeps one current audio download cache, an AudioCacheMap keyed by URL, and hands the real work
 * to other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write cache files, and AudioCacheUpdater records downloads in a cache file that is no longer
 * current. Their replies come back as local broadcasts to four inner receivers, registered in
 * onCreate and unregistered in onDestroy, which update item status and re-broadcast the outcome
 * under AudioCache actions. Each started download raises activeDownloads and puts the service in
 * the foreground; when the count falls back to zero, a changed cache is saved and the foreground
 * state is dropped. Whether the cache needs saving is decided by comparing timestamps rather than
 * by a dirty flag.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service behind the CacheService interface; its public accessors act on
 * currentCache and return neutral defaults (-1, "", false, NONE or an empty item) once onDestroy
 * has set currentCache to null.
 */
public class AudioCacheService extends Service implements CacheService {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, and
     * handed to other callers through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the cache file that currentCache belongs to; empty until the first switchCache, and
     * switchCache reads empty as startup. Downloads are tagged with it, so FileDownloaderReceiver
     * can tell whether a finished download belongs to the current cache.
     */
    private String currentFilename = "";
    /**
     * When non-empty, a SAVED, CANCELLED or ERROR reply from the saver loads this file and clears
     * it; loadCache and a matching LOADED reply also clear it.
     */
    private String pendingFilename = "";
    /**
     * Set to saveStartTime when a SAVED result for saveFilename arrives and compared with
     * lastChangeTime by hasChanged().
     */
    private long lastSaveTime;
    /**
     * Set by statusBroadcaster on every item status change and by the loader receiver after a load
     * or merge; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped when startSaver launches a save, and copied into lastSaveTime only when that save
     * reports SAVED, so a change made while the save runs still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * File currently being saved, or empty; startSaver refuses a second save of the same name
     * while it is set, and the saver receiver ignores replies for any other name.
     */
    private String saveFilename;
    /**
     * File currently being loaded, or empty; loadCache will not restart a load of the same name,
     * and the loader receiver only reports failures for this name.
     */
    private String loadFilename;

    /**
     * Static, so registrations outlive one service instance and getCache can reach them from any
     * caller; created lazily by registerCache, and since ConcurrentHashMap rejects null keys and
     * values, registerCache screens both before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * The four receivers below are non-null only between onCreate and onDestroy; the null checks
     * in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // URLs of the downloads this service keeps track of
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads holding the service in the foreground. Raised only by
     * showForegroundNotification, lowered when an own or pending download ends, and clamped at
     * zero; reaching zero saves a changed cache and calls stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Built once and reused, so the placeholder from startDownload and each progress update change
     * the same notification rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Assigned in onCreate; every broadcast sent and every receiver registered here goes through
     * this local manager, so none of this traffic leaves the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every cache this service makes current; turns the cache's own delete results
     * into a DELETED broadcast on success or an ERROR broadcast carrying the unable_to_delete_file
     * message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Non-null from construction, so the service works before a cache file is chosen; onCreate
     * keeps this map unless it is EMPTY_CACHE, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    // This status broadcaster broadcasts the status change
    // via a local broadcast and also to the cache status listener
    // and can be set for all new caches
    private CacheService.CacheStatusListener statusBroadcaster = new CacheService.CacheStatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            // Stamping the time here is what makes hasChanged true after any status change, so the
            // next saveCacheIfChanged writes the cache.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILE", url);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The extra listener is called after the local broadcast and only when it has been
            // set.
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    private CacheService.CacheStatusListener statusListener;

    /**
     * Lets other classes build maps of the same size without reaching the private constant.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * With a live instance the current cache is saved at once if it changed. Otherwise a
     * SAVE_CACHE start with ONLY_IF_CHANGED is sent; it has no filename, so onStartCommand falls
     * back to currentFilename. The application context keeps the intent free of the caller's
     * context.
     */
    static void requestSave(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveCacheIfChanged();
        } else {
            Intent changedIntent = new Intent("com.valtavio.RickWarrenTeachings.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            changedIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.ONLY_IF_CHANGED", true);
            context.startService(changedIntent);
        }
    }

    /**
     * A null or empty filename is ignored; a null cache removes the entry, because the concurrent
     * map cannot store a null value.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
        }
        if (cacheMap == null) return;
        if (cache != null) {
            cacheMap.put(filename, cache);
        } else {
            cacheMap.remove(filename);
        }
    }

    /**
     * Records "notfound_<filename>" in the service's private preferences so mergeAndDeleteFile
     * skips that file from then on; apply() writes asynchronously and returns at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * The saver intent carries only the filename, so the cache is registered under that name
     * first. Nothing happens for an empty name, a null cache, or a name that is already being
     * saved.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (cache == null) return;
        // Returning here keeps saveStartTime from moving forward for a save that is already
        // running, which would otherwise let lastSaveTime skip over changes that save never wrote.
        if (filename.equals(saveFilename)) return;
        saveStartTime = System.currentTimeMillis();
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        saveFilename = filename;
        // ContextCompat uses startForegroundService on newer platforms and a plain startService on
        // older ones.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * If no cache is registered under the name, a fresh map becomes current, is registered as a
     * placeholder, and a load starts. On LOADED the loader receiver calls this again with merge
     * set, and if the map registered under the name is then a different object, the placeholder's
     * entries are merged into it. Example: switching to "b" with nothing registered makes an empty
     * map current at once, and its entries join the loaded one later.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // Re-attaching both listeners makes changes to a cache taken from the map broadcast
            // and mark the cache as changed, like the one created in onCreate.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            // Merge the previous cache into the loaded one if asked to
            if (merge && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set even while a load is still running, which is why a later LOADED reply for this name
        // is accepted.
        currentFilename = filename;
    }

    /**
     * Null for a null or empty name, before any registration, or when the name is not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0 || cacheMap == null) return null;
        return cacheMap.get(filename);
    }

    /**
     * Saves currentCache under currentFilename only when hasChanged is true; with an empty
     * currentFilename, startSaver returns without saving.
     */
    private void saveCacheIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent when startDownload finds the file already on disk, carrying the URL and the existing
     * path in place of a download.
     */
    private void broadcastAlreadyInCache(String url, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for downloads recorded in the current cache and for those recorded in another cache
     * file by the updater.
     */
    final void broadcastDownloaded(String url, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by the delete listener and by deleteItem once the file removal succeeds.
     */
    final void broadcastDeleted(String url, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE holds the URL or key the error concerns, and ERROR_MESSAGE holds readable text.
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The error form with no message: FILE is empty and no ERROR_MESSAGE extra is set, so
     * receivers cannot tie it to one item.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a normal load becomes current and after a merge-and-delete load is merged.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The cache counts as dirty when a change is newer than the start of the last confirmed save.
     * Example: a status change at t=1000 ms and a save started at t=1500 ms give false once it is
     * SAVED, and a later change at t=1600 ms makes it true. A freshly created instance has both
     * values at 0, so it reports false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Oreo and later. The notification is
     * ongoing and alerts only once, so repeated progress updates do not sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download; the same notification id is later passed to
     * notify for progress, so progress replaces this notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always writes currentCache, even when filename names a different file.
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Lazily creates the set, because the receivers set it back to null once it empties; adding a
     * URL that is already present changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    /**
     * The result arrives later as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast to
     * AudioCacheLoaderReceiver, which clears loadFilename.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0) return;
        // If we're already in the middle of loading this cache, don't
        // start again
        if (filename.equals(loadFilename)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        loadFilename = filename;
        startService(loadIntent);
        // If this file was waiting to be loaded, clear it out
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    @Override
    public final int getCacheIndex(String key) {
        // -1 is returned when there is no current cache; otherwise the cache's own getIndex
        // decides.
        return (currentCache != null)? currentCache.getIndex(key) : -1;
    }

    /**
     * The setters below delegate to currentCache and do nothing once onDestroy has cleared it;
     * status changes go through statusBroadcaster and mark the cache as changed.
     */
    public final void setItemPosition(String key, int pos) {
        if (currentCache != null) {
            currentCache.setPosition(key, pos);
        }
    }

    public final void setItemPositionAndStatus(String key, int pos, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setPositionAndStatus(key, pos, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.CacheItemStatus cacheItemStatus) {
        if (currentCache != null) {
            currentCache.setStatus(filename, cacheItemStatus);
        }
    }

    public final void setItemSaved(String filename, boolean saved) {
        if (currentCache != null) {
            currentCache.setDownloaded(filename, saved);
        }
    }

    /**
     * Returns an empty string with no cache, so callers building a File from it get a relative
     * path.
     */
    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    @Override
    public final CacheItem.CacheItemStatus getItemStatus(String filename) {
        return (currentCache != null)? currentCache.getStatus(filename) : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started,
     * and false when there is no cache, the URL is empty, or there is no network. Example: a URL
     * marked downloaded whose file exists gives READY and ALREADY_IN_CACHE with no download; if
     * that file was removed, it is downloaded again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If a pending download is already in progress, return true
        if (isPendingDownload(url)) return true;
        if ((currentCache == null) || (url == null) || (url.length() == 0)) return false;
        // Unless overwriting, see if the item is already in the cache and
        // if so, use that file path
        if (!overwrite && currentCache.isDownloaded(url)) {
            String filename = currentCache.getFilePath(url);
            File file = new File(filename);
            if (file.exists()) {
                currentCache.setStatus(url, CacheItem.CacheItemStatus.READY);
                // The file already exists in the cache, so immediately send a broadcast
                // that the item was already in the cache and tell it what the to filename is.
                broadcastAlreadyInCache(url, filename);
                return true;
            }
        }
        // Checked before going to the foreground, so a refusal for lack of network does not raise
        // activeDownloads.
        if (!NetworkChecker.isConnected()) return false;
        // Go to the foreground with a placeholder notification once a download will start
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // QUEUED stays until FileDownloader reports DOWNLOADING; cancelDownload accepts an item
        // only in QUEUED or DOWNLOADING.
        currentCache.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
        // Check if the directory for the cache exists and if it doesn't create it
        File directory = new File(currentCache.getDirectory());
        // The mkdirs result is not checked; a directory that already exists makes it return false,
        // which is expected.
        directory.mkdirs();
        // The generated name is stored on the item before TO_PATH is read back from the cache just
        // below.
        String targetFileName = currentCache.generateFileName(url);
        currentCache.setFileName(url, targetFileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", url);
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH", currentCache.getFilePath(url));
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is current now; if the cache is switched
        // before it finishes, FileDownloaderReceiver treats it as foreign and has the updater
        // record it in this file.
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // Sends the start time along with the download request.
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.OVERWRITE", false);
        // Reject HTML responses
        ArrayList<String> filters = new ArrayList<>();
        filters.add("text/html");
        downloadIntent.putStringArrayListExtra("com.valtavio.RickWarrenTeachings.extra.UNACCEPTABLE_MIME_TYPES", filters);
        startService(downloadIntent);
        // Recorded after the start, so a repeat call for the same URL returns true at once and the
        // completion handlers know to lower activeDownloads.
        addPendingDownload(url);
        return true;
    }

    public final boolean downloadItem(String url, boolean autoplay) {
        // Never overwrites and passes no autoplay intent, so an existing file is reused.
        return startDownload(url, false, autoplay, null);
    }

    /**
     * Returns true whenever the item is marked downloaded, even though removing the file happens
     * asynchronously; the outcome arrives as DELETED or ERROR. Returns false for an empty key or
     * an item not downloaded.
     */
    public final boolean deleteItem(String filename) {
        if ((currentCache != null) && (filename != null) && (filename.length() > 0)) {
            // Only items that were downloaded can be deleted
            if (currentCache.isDownloaded(filename)) {
                // Delete the file
                final String toPath = currentCache.getFilePath(filename);
                if ((toPath != null) && (toPath.length() > 0)) {
                    File localFile = new File(toPath);
                    if (localFile.exists()) {
                        // The callback resets the item to not downloaded and READY only if removal
                        // succeeds, so a failed removal leaves the item marked as downloaded.
                        new FileRemoveTask(new FileRemoveTask.FileRemoveCallback() {
                            @Override
                            public void onFileRemoved(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(filename, false);
                                    currentCache.setStatus(filename, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(filename, toPath);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(toPath);
                    } else {
                        // If the file doesn't exist anymore, set the cached flag to false
                        // and status to ready and just return true
                        currentCache.setDownloaded(filename, false);
                        // A missing file just resets the item; no DELETED broadcast is sent on
                        // this path.
                        currentCache.setStatus(filename, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED broadcast
     * then updates status and counters in FileDownloaderReceiver.
     */
    public final void cancelDownload(String filename) {
        if ((currentCache != null) && (filename != null) && (filename.length() > 0)) {
            CacheItem.CacheItemStatus status = currentCache.getStatus(filename);
            if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.valtavio.RickWarrenTeachings.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", filename);
                cancelIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }

        }
    }

    public final CacheItem getItem(String filename) {
        // With no cache an empty item is returned instead of null.
        return (currentCache != null) ? currentCache.getItem(filename) : CacheItem.empty();
    }

    public final boolean isInCache(String filename) {
        return (currentCache != null) ? currentCache.contains(filename) : false;
    }

    public final boolean isDownloaded(String filename) {
        return (currentCache != null) ? currentCache.isDownloaded(filename) : false;
    }

    public final String getFilePath(String filename) {
        return (currentCache != null) ? currentCache.getFilePath(filename) : "";
    }

    public final String getFileName(String filename) {
        return (currentCache != null) ? currentCache.getFileName(filename) : "";
    }

    /**
     * Starts a loader in merge-and-delete mode; AudioCacheLoaderReceiver then merges the current
     * cache into the loaded one and removes the file. Files marked not found and the current file
     * are skipped.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if ((prefs != null)) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Never merge and delete the current cache file
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
                loadIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Example: current "a", switching to "b" registers and saves "a", then makes "b" current
     * without merging. At startup, with currentFilename empty, the startup cache is merged into
     * "b" instead. Switching to the current name, or to an empty name, does nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            // The local copy keeps the old name, because switchToCache overwrites the field.
            final String currentFilename = this.currentFilename;
            if (currentCache != null) {
                // If we're already on the cache file, just return
                if (!filename.equals(currentFilename)) {
                    // Without a current cache file, which should only happen on startup,
                    // merge the current cache into the new one
                    if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                        switchToCache(filename, true);
                        return;
                    }
                    // Otherwise set the cache file in the map so that it can be
                    // re-loaded once the current file finishes saving
                    registerCache(currentFilename, currentCache);
                    saveCacheFile(currentFilename);
                } else {
                    return;
                }
            }
            // Also reached when currentCache is null, in which case no save is attempted.
            switchToCache(filename, false);
        }
    }

    @Override
    public boolean onUnbind(Intent unbindIntent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent bindIntent) {
        // Each bind returns a new binder that wraps this service instance.
        return new CacheServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Oreo and later. This one is low importance, hidden
        // on the lock screen, with no badge, lights or vibration, so the download notification
        // stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioDownloads = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioDownloads.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioDownloads.setShowBadge(false);
            audioDownloads.enableLights(false);
            audioDownloads.enableVibration(false);
            notificationManager.createNotificationChannel(audioDownloads);
        }

        // Only create a new cache if there isn't an existing one
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_CACHE)) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the name at registration means no stale in-progress save blocks
                // startSaver.
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent startCommand, int flags, int id) {
        // The action is read and compared before any other check. SET_ITEM and START do nothing
        // more than keep the service started.
        final String action = startCommand.getAction();
        if (action.equals("com.valtavio.RickWarrenTeachings.AudioCache.action.START")) {
            // Only starts the service
        } else if (action.equals("com.valtavio.RickWarrenTeachings.AudioCache.action.SAVE_CACHE")) {
            String filename = startCommand.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
            // Without a filename, save to the current filename
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = startCommand.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; without it,
            // the save always runs.
            if (!onlyIfChanged || hasChanged()) {
                // If neither the extra nor currentFilename gives a name, startSaver ignores the
                // empty name and nothing is saved.
                saveCacheFile(filename);
            }
        } else if (action.equals("com.valtavio.RickWarrenTeachings.AudioCache.action.LOAD_CACHE")) {
            String filename = startCommand.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // Falls back to currentFilename like SAVE_CACHE; an empty result is ignored by
            // loadCache.
            loadCache(filename);
        } else if (action.equals("com.valtavio.RickWarrenTeachings.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.valtavio.RickWarrenTeachings.AudioCache.action.DOWNLOAD")) {
            String url = startCommand.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
            boolean overwrite = startCommand.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.OVERWRITE", false);
            boolean autoplay = startCommand.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = startCommand.getParcelableExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valtavio.RickWarrenTeachings.AudioCache.action.DELETE")) {
            String url = startCommand.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
            deleteItem(url);
        }
        // The system will not recreate the service after killing it unless new start intents are
        // waiting.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED reply for that save is not
     * received by this instance and lastSaveTime does not move.
     */
    @Override
    public void onDestroy() {
        // Unregister our receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared, because the save reads currentCache and
        // currentFilename.
        saveCacheIfChanged();
        if (currentCache != null) {
            // Detaching the listeners stops a cache still held in the static map from calling back
            // into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader. An event
     * is applied to currentCache only when the download was tagged with currentFilename or the URL
     * is already in the current cache; ending events also release the pending entry and the
     * foreground count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent fileIntent) {
            final String action = fileIntent.getAction();
            String fileCacheFilename = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current reports "a"; after a switch to "b"
            // it is no longer own, though it is still handled if "b" happens to contain the same
            // URL.
            final boolean isOwnDownload = ((fileCacheFilename != null) && fileCacheFilename.equals(currentFilename));
            if ("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // If this is an inactive cache entry that is not in our current map and
                    // it is not our own download, just ignore it
                    if (isOwnDownload || currentCache.contains(fromUri)) {
                        String toPath = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marking the URL pending makes repeat startDownload calls return true and
                        // lets the ending event lower the foreground count.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // A plain if rather than else-if, yet harmless, since one intent carries only one
            // action.
            if ("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // If this is an inactive cache entry that is not in our current map and
                    // it is not our own download, just ignore it
                    if (isOwnDownload || currentCache.contains(fromUri)) {
                        String toPath = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = fileIntent.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = fileIntent.getParcelableExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // The autoplay target is fired after the item is marked
                                    // downloaded; a cancelled PendingIntent is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the URL leaves pendingDownloads, since
                        // isPendingDownload would be false afterwards.
                        boolean decrementActive = isOwnDownload || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementActive) {
                            activeDownloads--;
                            // Clamped at zero because pending URLs added by the DOWNLOADING branch
                            // were never counted up, so the count can drop below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If this download belongs to another cache file, let the updater
                    // record it in that cache file
                    if (!isOwnDownload) {
                        final String toPath = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH");
                        if ((fileCacheFilename != null) && !fileCacheFilename.isEmpty() && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (fileIntent != null) {
                                // Copying every extra forwards AUTOPLAY and AUTOPLAY_INTENT along
                                // with the explicit cache filename, KEY and PATH set next.
                                updateIntent.putExtras(fileIntent.getExtras());
                            }
                            updateIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.AUDIO_CACHE_FILENAME", fileCacheFilename);
                            updateIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.KEY", fromUri);
                            updateIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isOwnDownload || currentCache.contains(fromUri)) {
                        // Update the download notification with the total/progress info
                        final long progress = fileIntent.getLongExtra("com.valtavio.RickWarrenTeachings.extra.PROGRESS_BYTES", 0);
                        final long total = fileIntent.getLongExtra("com.valtavio.RickWarrenTeachings.extra.TOTAL_BYTES", 0);
                        String savedAs = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.TO_PATH");
                        String savedAsName = "";
                        if (savedAs != null) {
                            savedAsName = savedAs;
                            // Keeps only the last path segment for display, such as
                            // "/x/y/talk.mp3" giving "talk.mp3"; a backslash is searched only when
                            // there is no forward slash.
                            int slash = savedAsName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = savedAsName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                savedAsName = savedAsName.substring(slash + 1);
                            }
                        }
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(savedAsName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so this updates it in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isOwnDownload || currentCache.contains(fromUri)) {
                        // CANCELLED is set for any handled URL, but only own or pending downloads
                        // release the pending entry and lower the count.
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if (isOwnDownload || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isOwnDownload || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = fileIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // A message from the downloader is forwarded; without one, the bare
                            // error broadcast is sent.
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isOwnDownload || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver, ignoring any whose filename is not the save in
     * progress. Every outcome clears saveFilename and loads a queued pendingFilename; only SAVED
     * moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent saverIntent) {
            final String action = saverIntent.getAction();
            if ("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = saverIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                if ((filename != null) && (filename.equals(saveFilename))) {
                    // A change made while the save ran stays newer than lastSaveTime.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valtavio.RickWarrenTeachings.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared after the SAVED broadcast, so a new save of the same file is
                    // accepted from here on.
                    saveFilename = "";
                    // If there is a pending filename to load after the current save, do it now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        // Loading waits for the save so the load does not race the write of the
                        // cache it replaces.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = saverIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                if ((filename != null) && (filename.equals(saveFilename))) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = saverIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                if ((filename != null) && (filename.equals(saveFilename))) {
                    broadcastError();
                    saveFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes, told apart by MERGE_AND_DELETE: a normal load
     * that becomes the current cache, and a merge-and-delete load that absorbs the current cache
     * and removes the file it came from.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent loadIntent) {
            final String action = loadIntent.getAction();
            if ("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = loadIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = loadIntent.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean go = false;
                        // Example: current "b" and a loaded "old": the current cache's entries go
                        // into the "old" map, which then becomes current under "b", and the "old"
                        // file is deleted and marked not found.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            // Merge the current cache into the loaded one and make it the current cache
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusBroadcaster;
                                if ((cache != currentCache) && (currentCache != null)) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // Re-registers the merged map under the current filename, so
                                // getCache and later saves of the current file find it.
                                registerCache(currentFilename, currentCache);
                                // Then delete the loaded cache file
                                File fileToDelete = getFileStreamPath(filename);
                                final String toPath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    new FileRemoveTask(new FileRemoveTask.FileRemoveCallback() {
                                        @Override
                                        public void onFileRemoved(boolean deleted) {
                                        }
                                    }).execute(toPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
                                    // Drops the loaded name from the static map, since its map now
                                    // belongs to the current file.
                                    cacheMap.remove(filename);
                                }
                                go = true;
                            }
                        }
                        // Nothing is broadcast when no map was registered under the loaded name.
                        if (!go) return;
                        // Marking a change makes the next saveCacheIfChanged write the merged
                        // result under the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else {
                        // A load that finishes after the cache was switched away is ignored, and
                        // loadFilename is left as it was.
                        if (!filename.equals(currentFilename)) return;
                        switchToCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so until now loadCache refuses to start the same file
                        // again.
                        loadFilename = "";
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = loadIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                final boolean mergeAndDelete = loadIntent.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file in merge-and-delete mode is only marked, so
                    // mergeAndDeleteFile does not request it again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadFilename))) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = loadIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadFilename))) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = loadIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
                final boolean mergeAndDelete = loadIntent.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without a broadcast or a not-found mark, so
                // that file can be requested again.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadFilename))) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. A pending
     * key releases its pending entry and one active download; a SAVED reply also fires autoplay
     * and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent updaterIntent) {
            final String action = updaterIntent.getAction();
            if ("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String updateKey = updaterIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.KEY");
                if ((updateKey != null) && (updateKey.length() > 0)) {
                    String toPath = updaterIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.PATH");
                    boolean autoplay = updaterIntent.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = updaterIntent.getParcelableExtra("com.valtavio.RickWarrenTeachings.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is not pending still gets DOWNLOADED broadcast but leaves
                    // activeDownloads unchanged.
                    if (isPendingDownload(updateKey)) {
                        pendingDownloads.remove(updateKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(updateKey, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            // Stopping the foreground here mirrors the downloader receiver once
                            // the last counted download ends.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(updateKey, toPath);
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String updateKey = updaterIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.KEY");
                if ((updateKey != null) && (updateKey.length() > 0)) {
                    // Error and cancel replies only release bookkeeping for pending keys; no ERROR
                    // or CANCELLED broadcast is sent.
                    if (isPendingDownload(updateKey)) {
                        pendingDownloads.remove(updateKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String updateKey = updaterIntent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.KEY");
                if ((updateKey != null) && (updateKey.length() > 0)) {
                    if (isPendingDownload(updateKey)) {
                        pendingDownloads.remove(updateKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
