/*
 * An immutable pair that Downloads builds from a DOWNLOADED or ALREADY_IN_CACHE broadcast and
 * hands to the track's listener.
 */
package com.elvovex.best_anime_music_offline;

/**
 * A track that is in the audio cache: the key it was downloaded from and the path of its cached
 * file.
 */
public class DownloadResult {
    public final String key;
    public final String path;

    public DownloadResult(String key, String path) {
        this.key = key;
        this.path = path;
    }
}
