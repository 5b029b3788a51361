/*
 * Passes each download result for one audio item to AudioplayerActivity.handleDownloadResult, and
 * on a cancelled or error status stores the message in the activity's lastErrorMessage; other
 * status codes are ignored.
 */
package com.elvovex.best_anime_music_offline;

final class ItemDownloadListener implements Downloads.DownloadListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    ItemDownloadListener(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        AudioplayerActivity.handleDownloadResult(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if ((code == Downloads.STATUS_CANCELLED) || (code == Downloads.STATUS_ERROR))
            this.outer.lastErrorMessage = message;
    }
}
