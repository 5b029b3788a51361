package com.elvovex.best_anime_music_offline;

/**
 * Download listener bound to one audio item. Results are forwarded to the activity together with
 * that item.
 */
final class Audioplayer_1586980662_d1c09e72af_DownloadListener implements Downloads.DownloadListener {
    final Audioplayer_1586980662_d1c09e72af this$0;
    final AudioItem val$audioItem;

    Audioplayer_1586980662_d1c09e72af_DownloadListener(Audioplayer_1586980662_d1c09e72af activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audioplayer_1586980662_d1c09e72af.handleDownloadResult(this.this$0, this.val$audioItem, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Keep the message for codes -3 and -1
        if (code == -3 || code == -1) {
            this.this$0.downloadMessage = message;
            return;
        }
    }
}
