package com.elvovex.best_anime_music_offline;

/**
 * Hears the tags read from a track's file for the info dialog.
 */
public interface DialogCallback {
    /**
     * Called on the main thread; info is null when the file has no tags.
     */
    void onTrackInfo(TrackInfo info);
}
