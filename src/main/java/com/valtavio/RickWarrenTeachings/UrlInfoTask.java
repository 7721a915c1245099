/*
 * Background task: doInBackground reads the tags of the first url with a MediaMetadataRetriever
 * through AssetInfoTask.readTags. onPostExecute then hands the result to the callback on the main
 * thread. Only urls[0] is used.
 */
package com.valtavio.RickWarrenTeachings;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by url or path.
 */
public class UrlInfoTask extends TrackInfoTask<String, AudioItem> {

    private final TrackInfoCallback callback;

    public UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Network urls use the overload that takes request headers, here an empty map;
                // anything else is passed as a path.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be read yields an empty AudioItem, not null, so the callback
            // always gets an object.
            return new AudioItem();
        } finally {
            // release is always attempted, and its own failure is swallowed so it cannot replace
            // the result.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        callback.onDownloadFinished(info);
    }
}
