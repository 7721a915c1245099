/*
 * Handles one request at a time: reads the file named in the FILENAME extra, parses it with
 * AudioCacheMap.readFrom at the default cache size and registers the map under that name. It then
 * sends a local broadcast whose action ends in the result and echoes the file name and the
 * MERGE_AND_DELETE flag, leaving any merging or deleting to the receiver.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files directory and registers the map with
 * AudioCacheService before reporting LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast at all.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME");
        // Starts as ERROR, so a missing or empty file name reports ERROR without touching storage.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // For example, a loaded file gives an action ending in "broadcast.LOADED".
        Intent broadcastIntent = new Intent("com.valtavio.RickWarrenTeachings.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.FILENAME", filename);
        // The flag defaults to false when the request did not set it.
        broadcastIntent.putExtra("com.valtavio.RickWarrenTeachings.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valtavio.RickWarrenTeachings.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
