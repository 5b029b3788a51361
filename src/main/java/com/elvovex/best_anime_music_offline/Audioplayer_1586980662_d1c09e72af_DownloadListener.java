/*
 * Relays download results and status events for one item back to its screen.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Download listener bound to one audio item. Results are forwarded to the activity together with
 * that item.
 */
final class Audioplayer_1586980662_d1c09e72af_DownloadListener implements Downloads.DownloadListener {
    final Audioplayer_1586980662_d1c09e72af activity;
    final AudioItem item;

    Audioplayer_1586980662_d1c09e72af_DownloadListener(Audioplayer_1586980662_d1c09e72af activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The result is paired with the item stored at construction, since onResult gets only the
        // DownloadResult.
        Audioplayer_1586980662_d1c09e72af.handleDownloadResult(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Keep the message for codes -3 and -1
        if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR) {
            this.activity.downloadMessage = message;
            return;
        }
    }
}
