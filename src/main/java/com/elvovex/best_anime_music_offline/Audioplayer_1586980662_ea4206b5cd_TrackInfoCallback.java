/*
 * Receives fetched metadata for one audio item and turns it into the info dialog.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_ea4206b5cd_TrackInfoCallback
    implements DialogCallback
{

    final Audioplayer_1586980662_ea4206b5cd activity;
    final AudioItem item;

    /**
     * Closes dialog 3, fills the info fields from the item and trackinfo, then shows dialog 2. A
     * null trackinfo leaves empty strings rather than nulls. Comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_ea4206b5cd.clearTrackState(activity);
        activity.infoTitle = item.title;
        // A delivered TrackInfo whose artist, album or genre is null still passes those nulls on;
        // only a null object yields blanks.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1586980662_ea4206b5cd.applyTrackItem(activity);
        // The flag and the applied fields are in place before the selected track is shown and the
        // dialog opens.
        activity.trackInfoShown = true;
        Audioplayer_1586980662_ea4206b5cd.prepareTrackDisplay(activity);
        activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1586980662_ea4206b5cd_TrackInfoCallback(Audioplayer_1586980662_ea4206b5cd activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
