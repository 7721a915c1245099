/*
 * Unit tests on AudioCacheMap alone, with no services running. They cover merging, eviction past
 * the size bound, saving and reading back, and how file paths and names are derived. Each test
 * builds its own maps from the first constructor argument as the size bound and an optional
 * callback for dropped entries.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the cache map that the download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeTakesTheOtherMapsEntriesOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPosition("a", 1);
        map.setPosition("b", 2);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPosition("b", 20);
        other.setDownloaded("c", true);
        // b is in both maps, so the other map's 20 wins over 1. a, only in this map, keeps its
        // value, and c arrives from the other.
        map.merge(other);
        assertEquals(1, map.getIndex("a"));
        assertEquals(20, map.getIndex("b"));
        assertTrue(map.isDownloaded("c"));
        // An unknown key reads as index -1 and status NONE.
        assertEquals(-1, map.getIndex("d"));
        assertEquals(CacheItem.CacheItemStatus.NONE, map.getStatus("d"));
    }

    @Test
    public void evictionSparesRunningDownloadsAndDeletesTheFileItDrops() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size bound 2; the callback records each dropped entry as key:success.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + ":" + success));
        map.setStatus("downloading", CacheItem.CacheItemStatus.DOWNLOADING);
        File file = new File(map.getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("old", "old.mp3");
        map.setDownloaded("old", true);
        // This third entry pushes the map past two. The running download is kept, so old is the
        // one dropped and its file on disk is deleted with it.
        map.setStatus("new", CacheItem.CacheItemStatus.QUEUED);
        assertTrue(map.contains("downloading"));
        assertFalse(map.contains("old"));
        assertTrue(map.contains("new"));
        assertFalse(file.exists());
        // The callback ran exactly once, for old, with true.
        assertEquals(List.of("old:true"), deleted);
    }

    @Test
    public void theCacheFileReadsARunningDownloadBackAsQueued() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("u1", CacheItem.CacheItemStatus.DOWNLOADING);
        map.setFileName("u2", "f2.mp3");
        map.setDownloaded("u2", true);
        map.setPositionAndStatus("u2", 900, CacheItem.CacheItemStatus.PAUSED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saved to bytes and read back with the same size bound of 10.
        map.writeTo(out);
        AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 10);
        // A download that was running when saved comes back QUEUED. A PAUSED status, the position,
        // the downloaded flag and the file name come back as written.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, read.getStatus("u1"));
        assertEquals(CacheItem.CacheItemStatus.PAUSED, read.getStatus("u2"));
        assertEquals(900, read.getIndex("u2"));
        assertTrue(read.isDownloaded("u2"));
        assertEquals("f2.mp3", read.getFileName("u2"));
    }

    @Test
    public void filePathsForKeysAndBareNames() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("http://h/a.mp3", "a1.mp3");
        map.setStatus("http://h/b.mp3", CacheItem.CacheItemStatus.QUEUED);
        // A key with a file name maps to that name inside the cache directory.
        assertEquals(map.getDirectory() + "/a1.mp3", map.getFilePath("http://h/a.mp3"));
        // A key with no file name yet, or an unknown key, gives an empty string rather than a
        // path.
        assertEquals("", map.getFilePath("http://h/b.mp3"));
        // The bare file name resolves to the same path as its key.
        assertEquals(map.getDirectory() + "/a1.mp3", map.getFilePath("a1.mp3"));
        assertEquals("", map.getFilePath("http://h/unknown.mp3"));
        // Generated names keep the url's extension with the query left out, and fall back to .mp3
        // when the url has none.
        assertTrue(map.generateFileName("http://h/x.wav?v=1").endsWith(".wav"));
        assertTrue(map.generateFileName("http://h/stream").endsWith(".mp3"));
    }
}
