/*
 * Keeps one CacheItem per url in an access-ordered LinkedHashMap and persists it as JSON. writeTo
 * saves entries from least to most recently used and readFrom rebuilds them in that order, so the
 * eviction order survives a reload. Setters create a missing entry through entry(), which evicts
 * right after inserting, and each change is reported to statusListener. Getters hand out copies or
 * plain values, with neutral defaults for unknown keys. File paths are built under an audio folder
 * in the app's external files directory, or in internal storage when that is missing.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by item url: status, resume position, downloaded flag and file name. Shared
 * between services and tasks, so every method is synchronized. Past its capacity the least
 * recently used entry that is not downloading is dropped, with its file.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every insertion runs eviction, which removes each entry that is not QUEUED
     * or DOWNLOADING.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Called on the caller's thread, while this map's lock is held, after every setter.
     */
    public CacheService.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    /**
     * Can be exceeded when too few entries are evictable, because QUEUED and DOWNLOADING entries
     * are never evicted.
     */
    private final int capacity;
    // Access order: the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteListener may be null; eviction then deletes files without reporting them.
     */
    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not change the access order, unlike the getters below.
     */
    synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        // In access order a get moves the entry to the most recently used end, so even read-only
        // lookups protect an entry from eviction.
        CacheItem item = (key != null) ? items.get(key) : null;
        // A copy keeps callers from changing the stored entry outside the lock; an unknown or null
        // key gives CacheItem.empty().
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.saved;
    }

    synchronized int getIndex(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // -1 means no entry, the same value readFrom uses for a missing position.
        return (item != null) ? item.position : -1;
    }

    synchronized String getFileName(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.fileName : "";
    }

    /**
     * Not synchronized, since it reads no map state.
     */
    String getDirectory() {
        Context context = RickWarrenTeachingsApp.get();
        // Without an application context the directory is "", so joined paths start with "/".
        if (context == null) return "";
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable; internal storage is
        // used then.
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio").getAbsolutePath();
    }

    /**
     * The path of a key's file, or of a bare file name in the cache directory; "" otherwise.
     */
    synchronized String getFilePath(String keyOrName) {
        if (keyOrName == null || keyOrName.length() == 0) return "";
        CacheItem item = items.get(keyOrName);
        if (item != null) {
            // A known key with no file name gives "" rather than the directory itself.
            return (item.fileName.length() > 0) ? getDirectory() + "/" + item.fileName : "";
        }
        if (keyOrName.indexOf('/') < 0 && keyOrName.indexOf(':') < 0) {
            return getDirectory() + "/" + keyOrName;
        }
        return "";
    }

    /**
     * A new name made of the url's hash, the time and the url's extension (".mp3" by default).
     */
    String generateFileName(String url) {
        String extension = ".mp3";
        String path = url.replaceAll("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
            extension = path.substring(dot);
        }
        // The nanoTime part keeps two names apart even when their urls share a hash.
        return Integer.toHexString(url.hashCode()) + "_" + Long.toString(System.nanoTime(), 36) + extension;
    }

    /**
     * Eviction runs only when an entry is inserted, so updating an existing entry never evicts.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.url = key;
            items.put(key, item);
            evict();
        }
        // lastUsed is only saved to the file; the eviction order comes from the map's access
        // order.
        item.lastUsed = System.currentTimeMillis();
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (key == null) return;
        CacheItem item = entry(key);
        item.status = status;
        changed(key, item);
    }

    synchronized void setPosition(String key, int ms) {
        if (key == null) return;
        CacheItem item = entry(key);
        item.position = ms;
        changed(key, item);
    }

    synchronized void setPositionAndStatus(String key, int ms, CacheItem.CacheItemStatus status) {
        if (key == null) return;
        CacheItem item = entry(key);
        item.position = ms;
        item.status = status;
        changed(key, item);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        if (key == null) return;
        CacheItem item = entry(key);
        item.saved = downloaded;
        changed(key, item);
    }

    synchronized void setFileName(String key, String name) {
        if (key == null) return;
        CacheItem item = entry(key);
        // A null name is stored as "" so the length checks elsewhere never meet null.
        item.fileName = (name != null) ? name : "";
        changed(key, item);
    }

    /**
     * Copies every entry of other into this map; other wins on a shared key.
     */
    void merge(AudioCacheMap other) {
        // Merging a map into itself would change nothing, so it returns early.
        if (other == null || other == this) return;
        // Copies are taken under other's lock and applied under this lock, never holding both, so
        // two maps merging into each other at once cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // Keys already present count as accessed, so every merged entry ends up most recently
            // used.
            items.putAll(copies);
            evict();
        }
    }

    /**
     * Callers must hold this map's lock. Entries are visited from least recently used; for
     * example, with capacity 2 and A(NONE), B(DOWNLOADING), C(NONE), D(NONE), A and C are removed
     * and B stays.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            CacheItem item = it.next().getValue();
            if (item.status == CacheItem.CacheItemStatus.QUEUED || item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                continue;
            }
            it.remove();
            // Only saved entries with a file name lose a file; other entries are just dropped from
            // the map.
            if (item.saved && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(item.url, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * The output is {"version":1,"items":[...]} in access order, UTF-8 encoded; JSONException is
     * wrapped so callers handle one exception type.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("fileName", item.fileName);
                entry.put("saved", item.saved);
                entry.put("status", item.status.name());
                entry.put("position", item.position);
                entry.put("lastUsed", item.lastUsed);
                array.put(entry);
            }
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("items", array);
            out.write(root.toString().getBytes("UTF-8"));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by writeTo. A download that was running is read back as queued.
     */
    static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The map gets no delete listener, and entries are put directly without eviction, so a
        // file holding more entries than capacity loads whole and is trimmed only at the next
        // insertion.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // A missing url throws JSONException and an unknown status name throws
                // IllegalArgumentException; both become IOException below.
                item.url = entry.getString("url");
                item.fileName = entry.optString("fileName", "");
                item.saved = entry.optBoolean("saved");
                item.status = CacheItem.CacheItemStatus.valueOf(entry.optString("status", "NONE"));
                if (item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheItemStatus.QUEUED;
                }
                // A missing position reads as -1, the same as having no entry.
                item.position = entry.optInt("position", -1);
                item.lastUsed = entry.optLong("lastUsed");
                // In a fresh map, insertion order is access order, so the saved order is restored;
                // a url that appears twice keeps its last record.
                map.items.put(item.url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file", e);
        }
        return map;
    }
}
