/*
 * Holds one cached url's state as public, mutable fields, and copy gives a separate object so that
 * a snapshot can be changed without touching the stored entry.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * One entry of an AudioCacheMap: the download and play state of a url.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String url;
    public boolean saved;
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int position = -1;
    long lastUsed;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field shallow copy; the strings are shared, which is harmless because String is
     * immutable.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.url = url;
        copy.saved = saved;
        copy.fileName = fileName;
        copy.status = status;
        copy.position = position;
        copy.lastUsed = lastUsed;
        return copy;
    }
}
