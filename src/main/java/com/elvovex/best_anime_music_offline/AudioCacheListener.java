/*
 * Holds the callback a cache map uses to report each status set on one of its keys.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Implemented by AudioCacheService, whose cache maps report every status they are given.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
