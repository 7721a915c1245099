/*
 * Takes an asset's descriptor, has MediaMetadataRetriever read the title, artist, album and date,
 * and passes the resulting AudioItem to the callback given at construction. A failure gives an
 * AudioItem whose tag fields stay empty, so the callback always receives an item. readTags and its
 * tag helper are static, so other code holding a prepared retriever can use the same fallback
 * rules.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the APK's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    /**
     * Must not be null; it receives every result, including the empty one.
     */
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Title, artist, album and date from a retriever whose data source is set; "" where a tag is
     * missing.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem info = new AudioItem();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, -1);
        // Artist falls back to the album artist and the year to the date tag; title and album pass
        // -1 for no fallback.
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, -1);
        info.date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_DATE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key, int fallbackKey) {
        String value = retriever.extractMetadata(key);
        // The fallback is read only when the main tag is null or empty; a value still missing
        // becomes "".
        if ((value == null || value.length() == 0) && fallbackKey != -1) {
            value = retriever.extractMetadata(fallbackKey);
        }
        return (value != null) ? value : "";
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length restrict the read to this asset, since an asset's descriptor can
            // point into the larger APK file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable file gives an empty item rather than an exception.
            return new AudioItem();
        } finally {
            // Release and close run on both paths; errors here are swallowed so they cannot
            // replace the result.
            try {
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        callback.onDownloadFinished(info);
    }
}
