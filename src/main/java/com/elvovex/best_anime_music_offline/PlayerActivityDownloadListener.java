package com.elvovex.best_anime_music_offline;

/**
 * Forwards download results for one item to PlayerActivity, together with that item.
 */
final class PlayerActivityDownloadListener implements Downloads.DownloadListener {
    final PlayerActivity owner;
    final AudioItem val$item;

    PlayerActivityDownloadListener(PlayerActivity activity, AudioItem item) {
        super();
        owner = activity;
        val$item = item;
    }

    @Override // com.elvovex.best_anime_music_offline.Downloads.DownloadListener
    public final void onResult(DownloadResult downloadresult) {
        PlayerActivity.handleDownloadResult(owner, val$item, downloadresult);
    }

    @Override // com.elvovex.best_anime_music_offline.Downloads.DownloadListener
    public final void onStatus(String s, int code) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (code == -3 || code == -1) {
            owner.downloadErrorMessage = s;
        }
    }


}
