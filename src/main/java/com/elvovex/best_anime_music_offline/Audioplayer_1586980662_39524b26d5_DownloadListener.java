/*
 * Carries one item through a download on the 39524b26d5 screen. onResult hands the result and that
 * item to handleDownloadResult, and onStatus keeps the message of a cancelled or failed download
 * in lastDownloadError, overwriting any earlier one.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Download listener tied to one item; each result goes to the activity together with that item.
 */
final class Audioplayer_1586980662_39524b26d5_DownloadListener implements Downloads.DownloadListener {

    Audioplayer_1586980662_39524b26d5_DownloadListener(Audioplayer_1586980662_39524b26d5 audioplayer, AudioItem audioitem) {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onStatus(String errorMessage, int errorCode) {
        // Only codes -3 and -1 update lastDownloadError; other error codes are ignored.
        if (errorCode == Downloads.STATUS_CANCELLED || errorCode == Downloads.STATUS_ERROR) {
            activity.lastDownloadError = errorMessage;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The item is fixed at construction, so each listener serves one item only.
        Audioplayer_1586980662_39524b26d5.handleDownloadResult(activity, item, downloadResult);
    }

    private final Audioplayer_1586980662_39524b26d5 activity;

    private final AudioItem item;
}
