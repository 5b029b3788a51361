/*
 * Robolectric tests for AudioCacheMap. One test fills a map of capacity two with three cached
 * entries and checks that only the oldest is evicted, its file deleted and the listener told. The
 * other merges a second map into a loaded one and checks which status wins for a shared key.
 */
package com.elvovex.best_anime_music_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates a real empty file in the app cache directory and records it under key with the item
     * flag set, so an eviction has a file to delete.
     */
    private File cachedFile(AudioCacheMap map, String key) throws Exception {
        File file = new File(context.getCacheDir(), key + ".mp3");
        assertTrue(file.createNewFile());
        map.setFilePath(key, file.getPath());
        map.setItemFlag(key, true);
        return file;
    }

    @Test
    public void addingBeyondCapacityEvictsTheOldestAndDeletesItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2,
                (key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        File first = cachedFile(map, "first");
        File second = cachedFile(map, "second");
        File third = cachedFile(map, "third");

        // The report is awaited for up to five seconds, idling the main looper every 10 ms, rather
        // than asserted at once.
        long deadline = System.currentTimeMillis() + 5000;
        while (reports.isEmpty() && (System.currentTimeMillis() < deadline)) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one report: the third insert pushed out only the first entry, and deleted is
        // true because its file existed.
        assertEquals("[first " + first.getPath() + " true]", reports.toString());
        assertFalse(first.exists());
        assertFalse(map.isAvailable("first"));
        assertTrue(second.exists() && third.exists());
        assertTrue(map.isAvailable("second") && map.isAvailable("third"));
    }

    @Test
    public void mergeKeepsBothMapsItemsAndTheMergedOnesWin() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        cachedFile(loaded, "old");
        // The shared key is ERROR here and QUEUED in the other map, so the merged status shows
        // which side wins.
        loaded.setItemStatus("both", CacheItem.Status.ERROR);
        AudioCacheMap meanwhile = new AudioCacheMap(10, null);
        meanwhile.setItemStatus("both", CacheItem.Status.QUEUED);

        loaded.mergeFrom(meanwhile);

        assertTrue(loaded.isDownloaded("old"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getItemStatus("both"));
    }
}
