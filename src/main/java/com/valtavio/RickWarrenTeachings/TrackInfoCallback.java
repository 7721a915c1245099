/*
 * A single callback that hands back a track's fetched tags as an AudioItem.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Receives a track's tags on the main thread.
 */
public interface TrackInfoCallback {

    void onDownloadFinished(AudioItem info);
}
