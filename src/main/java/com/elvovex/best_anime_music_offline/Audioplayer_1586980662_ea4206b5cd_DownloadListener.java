/*
 * Relays download events for one item back to its screen: results go to handleDownloadResult and
 * status messages are kept only for the cancelled and error codes.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Download listener tied to one activity and one item. It forwards the result along with that
 * item.
 */
final class Audioplayer_1586980662_ea4206b5cd_DownloadListener
    implements Downloads.DownloadListener
{

    final Audioplayer_1586980662_ea4206b5cd activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // The item set in the constructor travels with the result, because onResult receives only
        // the DownloadResult.
        Audioplayer_1586980662_ea4206b5cd.handleDownloadResult(activity, item, downloadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only statuses -3 and -1 update downloadMessage. Every other status is ignored.
        if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR)
        {
            // Overwrites any earlier stored message, so only the latest cancel or error text is
            // kept.
            activity.downloadMessage = message;
        }
    }

    Audioplayer_1586980662_ea4206b5cd_DownloadListener(Audioplayer_1586980662_ea4206b5cd activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
