/*
 * A mutable record of a track's cache state. A new instance starts READY, with progress 0, flag
 * false and an empty path.
 */
package com.elvovex.best_anime_music_offline;

/**
 * One entry of an AudioCacheMap: where the track's file is, whether it is available, and how its
 * download is going.
 */
public class CacheItem {

    /**
     * These are the statuses the cache reports. Downloads compares their name() strings against
     * the STATUS extra of its broadcasts.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    Status status = Status.READY;
    int progress;
    /**
     * Set when the file at filePath has been downloaded completely.
     */
    boolean flag;
    String filePath = "";

    /**
     * Stands for an unknown key: READY, not available and without a file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
