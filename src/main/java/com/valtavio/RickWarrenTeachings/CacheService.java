/*
 * Lets callers look up a url's cache index, status and download state, and defines the callback
 * that delivers a url's status changes.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Read access to the download cache, as the track list needs it.
 */
public interface CacheService {

    int getCacheIndex(String url);

    CacheItem.CacheItemStatus getItemStatus(String url);

    boolean isDownloaded(String url);

    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheItemStatus status);
    }
}
