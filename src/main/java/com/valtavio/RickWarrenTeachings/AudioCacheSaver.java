/*
 * Each start command first puts the service in the foreground with the saving notification. The
 * queued intent then names a cache file, and the map registered under that name is written to a
 * temporary file and renamed over the real one. The outcome goes out as a local broadcast ending
 * in SAVED or ERROR with the file name, and the notification is removed. writeCacheFile and
 * savingNotification are static so that AudioCacheUpdater reuses them.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered cache map to its file in the app's files directory, as a foreground
 * service, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache file services, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts before the intent is queued, so the service keeps running while
        // earlier writes finish.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes map to a temporary file and renames it over filename.
     */
    static void writeCacheFile(File directory, String filename, AudioCacheMap map) throws IOException {
        File temp = new File(directory, filename + ".tmp");
        // Holding the map's monitor for the whole write keeps setters from changing the map
        // between opening the file and writing it; writeTo takes the same reentrant lock.
        synchronized (map) {
            try (OutputStream out = new FileOutputStream(temp)) {
                map.writeTo(out);
            }
        }
        // If writing or renaming fails, the previous file under filename is left as it was; a
        // leftover .tmp is truncated by the next save.
        if (!temp.renameTo(new File(directory, filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
        // A name with no registered map reports ERROR without touching storage.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeCacheFile(getFilesDir(), filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.valtavio.RickWarrenTeachings.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // The notification is removed after each request, even when another request is still
        // queued.
        stopForeground(true);
    }
}
