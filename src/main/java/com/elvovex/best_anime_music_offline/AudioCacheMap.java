/*
 * Keeps per-URL download state (status, progress, downloaded flag, file path) in insertion order,
 * bounded by a capacity, and converts it to and from the JSON text that the loader and saver
 * services store. Every setter goes through getOrAdd, so setting anything on an unknown key
 * creates it and may evict the oldest entries. Their files are deleted through FileDeleteTask and
 * reported to the eviction listener. Status setters also tell the status listener. Getters never
 * add: an unknown key reads as CacheItem.empty().
 */
package com.elvovex.best_anime_music_offline;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cached tracks, keyed by their URL, in the order they were added. Holds at most capacity
 * items: adding one more evicts the oldest and deletes its file. Used on the main thread only.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_DIRECTORY = "audio_cache";

    /**
     * Zero for EMPTY, so any item added to it is evicted again at once.
     */
    private final int capacity;
    /**
     * Insertion order, not access order: updating an existing key keeps its place, so eviction
     * always meets the oldest-added entry first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * May be null, as for maps made by fromJson; then deleted files are not reported.
     */
    EvictionListener evictionListener;
    /**
     * Told of every status set, so it can mark the map changed.
     */
    AudioCacheListener.StatusListener statusListener;

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Returns the item for the key, adding a new one, and evicting the oldest items beyond
     * capacity, when the key is new.
     */
    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Runs after put. With capacity 2 holding a and b, adding c removes a; the new key
            // itself is removed only when capacity is 0.
            evictOverCapacity();
        }
        return item;
    }

    private void evictOverCapacity() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the oldest entry and removes until the size is back to capacity. Removing
        // through the iterator keeps the iteration valid.
        while ((items.size() > capacity) && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            final String path = eldest.getValue().filePath;
            // Only a file that is there is deleted and reported.
            if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                new FileDeleteTask(success -> {
                    // The listener field is read inside the callback, not captured when the task
                    // is made.
                    if (evictionListener != null) {
                        evictionListener.onDeleteResult(eldest.getKey(), path, success);
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        // Progress alone does not notify the status listener; only the two status setters do.
        getOrAdd(key).progress = progress;
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = getOrAdd(key);
        item.progress = progress;
        item.status = status;
        notifyStatus(key, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        getOrAdd(key).status = status;
        notifyStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        // flag is the downloaded mark that isAvailable and isDownloaded read.
        getOrAdd(key).flag = flag;
    }

    public final void setFilePath(String key, String path) {
        getOrAdd(key).filePath = path;
    }

    /**
     * The item for the key, or an empty item for an unknown key.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public final CacheItem.Status getItemStatus(String key) {
        return getCacheItem(key).status;
    }

    /**
     * true when the item is marked as downloaded, whether or not its file is still on disk.
     */
    public final boolean isAvailable(String key) {
        return getCacheItem(key).flag;
    }

    /**
     * true when the item is marked as downloaded and its file is on disk.
     */
    public final boolean isDownloaded(String key) {
        CacheItem item = getCacheItem(key);
        // Checks the flag, then the path, then the disk. A flagged item whose file was removed
        // reads false here but true in isAvailable.
        return item.flag && (item.filePath.length() > 0) && new File(item.filePath).exists();
    }

    /**
     * The item's file path, or "" when it has none.
     */
    public final String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    /**
     * The last segment of the item's file path, or "" when it has none.
     */
    public final String getFileName(String key) {
        String path = getFilePath(key);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * A directory under the app's cache directory, from the application context that
     * AudioCacheService.onCreate hands to NetworkUtils.
     */
    public final String getCacheDirectory() {
        return new File(NetworkUtils.appContext.getCacheDir(), CACHE_DIRECTORY).getAbsolutePath();
    }

    /**
     * A path in the cache directory made from the key: the key's hash, so different URLs get
     * different files, then the URL's last segment, e.g. ".../audio_cache/1a2b3c4d_song.mp3".
     */
    public final String createFilePath(String key) {
        // Example: for a URL ending in "My Song.mp3" the segment becomes "My_Song.mp3". A URL with
        // no path gives an empty name.
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 characters, so the end of the name, with its extension, survives the
        // cut.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // %08x prints the int hash as eight hex digits, negative hashes included, so the prefix is
        // always eight characters before the underscore.
        String fileName = String.format(Locale.ROOT, "%08x_%s", key.hashCode(), name);
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Copies the other map's items over this map's, as the newer ones. A copied item moves to the
     * newest end.
     */
    public final void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            // Each item is copied into a new CacheItem, so later changes to the other map do not
            // show here.
            CacheItem item = new CacheItem();
            item.status = from.status;
            item.progress = from.progress;
            item.flag = from.flag;
            item.filePath = from.filePath;
            // remove comes before put because LinkedHashMap.put on an existing key keeps its old
            // position; this moves the key to the newest end.
            items.remove(entry.getKey());
            items.put(entry.getKey(), item);
        }
        // Evicts once, after all copies. When the merge leaves more than capacity items, only the
        // newest remain, the other map's last ones first among them.
        evictOverCapacity();
    }

    /**
     * The items, oldest first, as the text AudioCacheSaver writes.
     */
    final String toJson() throws JSONException {
        // Every field of every item is written, key included, in iteration order, so fromJson
        // rebuilds the same order.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("flag", item.flag)
                    .put("path", item.filePath));
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Reads what toJson wrote. A download that was queued or running when it was saved is not
     * running any more, so it comes back READY.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException from valueOf.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            if ((item.status == CacheItem.Status.QUEUED)
                    || (item.status == CacheItem.Status.DOWNLOADING)
            ) {
                item.status = CacheItem.Status.READY;
            } else {
                // For an item reset to READY the saved progress is not read, so it keeps
                // CacheItem's default.
                item.progress = object.getInt("progress");
            }
            item.flag = object.getBoolean("flag");
            item.filePath = object.getString("path");
            // A key repeated in the text keeps its first position and takes the last values.
            map.items.put(object.getString("key"), item);
        }
        // Trims a saved map larger than the given capacity, dropping its oldest entries and
        // deleting their files without any report.
        map.evictOverCapacity();
        return map;
    }
}
