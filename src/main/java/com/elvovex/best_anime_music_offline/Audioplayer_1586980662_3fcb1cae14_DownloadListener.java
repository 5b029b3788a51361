/*
 * Each listener is bound to one screen and one item, so onResult hands the result on together with
 * the item captured when the listener was made.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Passes the download result for the item on to the activity. Status updates only record error
 * text.
 */
final class Audioplayer_1586980662_3fcb1cae14_DownloadListener implements Downloads.DownloadListener {
    final Audioplayer_1586980662_3fcb1cae14 activity;
    final AudioItem item;

    Audioplayer_1586980662_3fcb1cae14_DownloadListener(Audioplayer_1586980662_3fcb1cae14 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audioplayer_1586980662_3fcb1cae14.handleDownloadResult(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message. Any other code leaves lastErrorMessage as it
        // was.
        if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR) {
            // The field is shared by every listener of this activity, so the last cancel or error
            // reported is the one kept.
            this.activity.lastErrorMessage = message;
        }
    }
}
