/*
 * Relays download events for one item back to its screen: a result goes to handleDownloadResult
 * together with the stored item, and a status message is kept on the activity only when its code
 * is cancelled or error.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Download listener bound to one activity and one item.
 */
final class Audioplayer_1586980662_bc001218e5_DownloadListener
implements Downloads.DownloadListener
{
    final AudioItem item;
    final Audioplayer_1586980662_bc001218e5 activity;
    
    Audioplayer_1586980662_bc001218e5_DownloadListener(final Audioplayer_1586980662_bc001218e5 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // onResult receives only the DownloadResult, so the item stored at construction is what
        // ties the result to its track.
        Audioplayer_1586980662_bc001218e5.handleDownloadResult(this.activity, this.item, downloadResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message in downloadMessage; other codes are dropped.
        if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR) {
            this.activity.downloadMessage = message;
        }
    }
}
