/*
 * Names each stage of loading, expanding and saving a playlist, with its running, finished and
 * failed outcome, plus cancelled for loading and expanding.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Where a playlist manager stands with its playlist. The managers keep its name in their shared
 * preferences and send it with every error broadcast.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
