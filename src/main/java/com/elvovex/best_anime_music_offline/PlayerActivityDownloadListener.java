/*
 * One instance per download, made by PlayerActivity.downloadListener, ties that download to its
 * AudioItem so handleDownloadResult can play the file under the item's title. PlayerScreenActivity
 * wraps it in a listener that calls it first and then shows the failure toast.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Forwards download results for one item to PlayerActivity, together with that item.
 */
final class PlayerActivityDownloadListener implements Downloads.DownloadListener {
    final PlayerActivity owner;
    final AudioItem item;

    PlayerActivityDownloadListener(PlayerActivity activity, AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        PlayerActivity.handleDownloadResult(owner, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR) {
            owner.downloadErrorMessage = message;
        }
    }


}
