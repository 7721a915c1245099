/*
 * Handles only the SET_DOWNLOADED action. It takes the cache map registered under the named file,
 * or reads that file when none is registered, marks the key as downloaded with the file name taken
 * from PATH, and writes the file back with AudioCacheSaver.writeCacheFile. While it works it shows
 * the saving notification in the foreground, and afterwards it sends a local broadcast ending in
 * SAVED or ERROR.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one, and reports SAVED or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored without a broadcast.
        if (intent == null || !"com.valtavio.RickWarrenTeachings.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.KEY");
        String path = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.PATH");
        // The broadcast starts as ERROR and is replaced only after the write succeeds.
        Intent broadcastIntent = new Intent("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // request reports ERROR.
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
                }
            }
            // Only the last path segment is stored, so "/files/audio/abc.mp3" gives "abc.mp3",
            // which getFilePath later joins with the cache directory; a null path throws and
            // reports ERROR.
            map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
            map.setDownloaded(key, true);
            // Each setter notifies the map's status listener when one is set.
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(getFilesDir(), filename, map);
            broadcastIntent = new Intent("com.valtavio.RickWarrenTeachings.AudioCacheUpdater.broadcast.SAVED");
            // SAVED carries every extra of the request, including the key and path.
            broadcastIntent.putExtras(intent);
        } catch (IOException | RuntimeException e) {
            // ERROR carries only the key besides the file name.
            broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
