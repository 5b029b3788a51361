/*
 * Fallback run when no track metadata is fetched: it closes the reading dialog, cancels the
 * timeout, shows the selected track and opens the info dialog filled only from the item's title
 * and description.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_ea4206b5cd_ItemInfoTask
    implements Runnable
{

    final Audioplayer_1586980662_ea4206b5cd activity;
    final AudioItem item;

    /**
     * Same as the DialogCallback path with no track info, except prepareTrackDisplay runs before the info
     * fields are assigned, not after.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_ea4206b5cd.clearTrackState(activity);
        Audioplayer_1586980662_ea4206b5cd.prepareTrackDisplay(activity);
        activity.infoTitle = item.title;
        // Blank strings clear values that an earlier track may have left in these fields.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Called only after all six fields hold this item's values.
        Audioplayer_1586980662_ea4206b5cd.applyTrackItem(activity);
        activity.trackInfoShown = true;
        activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1586980662_ea4206b5cd_ItemInfoTask(Audioplayer_1586980662_ea4206b5cd activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
