/*
 * Relays download events for one audio item to its screen.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Forwards a finished download for one audio item to the outer class.
 */
final class Audioplayer_1586980662_c27e384e27_DownloadListener implements Downloads.DownloadListener {
    final Audioplayer_1586980662_c27e384e27 outer;
    final AudioItem audioItem;

    Audioplayer_1586980662_c27e384e27_DownloadListener(Audioplayer_1586980662_c27e384e27 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The stored item is forwarded with the result, since onResult receives only the
        // DownloadResult.
        Audioplayer_1586980662_c27e384e27.handleDownloadResult(outer, this.audioItem, result);
    }

    @Override
    public final void onStatus(String eTag, int bytesRead) {
        // Only the -3 and -1 codes store eTag as the last message; every other value is ignored.
        if (bytesRead == Downloads.STATUS_CANCELLED || bytesRead == Downloads.STATUS_ERROR) {
            outer.lastDownloadMessage = eTag;
        }
    }
}
