/*
 * Turns fetched metadata for one item into the info dialog. Title and file name always come from
 * the AudioItem, while artist, album and year come from the TrackInfo when one is delivered.
 * Unlike the fallback task, the selected track is shown only after the fields have been applied.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_bc001218e5_TrackInfoCallback
implements DialogCallback
{
    final AudioItem item;
    final Audioplayer_1586980662_bc001218e5 activity;
    
    Audioplayer_1586980662_bc001218e5_TrackInfoCallback(final Audioplayer_1586980662_bc001218e5 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. With null trackInfo, artist, album and year
     * become empty strings so no values from an earlier track remain.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The reading dialog is closed and the timeout cancelled before any field is written.
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_bc001218e5.clearTrackState(this.activity);
        this.activity.infoTitle = this.item.title;
        // Only a null TrackInfo falls back to blanks; a delivered TrackInfo whose artist, album or
        // year is null passes those nulls straight to setTrackInfo.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment field is always cleared, whether or not trackInfo is present.
        this.activity.infoComment = "";
        // The file name field always shows the item's path, even when metadata was found.
        this.activity.infoFileName = this.item.path;
        Audioplayer_1586980662_bc001218e5.applyTrackItem(this.activity);
        // Set before showDialog(2).
        this.activity.showingTrackInfo = true;
        // Showing the selected track comes after the fields are applied and the flag is set, and
        // just before the dialog opens.
        Audioplayer_1586980662_bc001218e5.prepareTrackDisplay(this.activity);
        this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
