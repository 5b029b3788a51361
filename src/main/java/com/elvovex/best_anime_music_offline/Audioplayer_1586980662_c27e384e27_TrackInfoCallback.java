/*
 * Receives fetched metadata for one audio item and builds the details dialog from it.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Fills the details fields from the fetched track info, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1586980662_c27e384e27_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1586980662_c27e384e27 outer;
    final AudioItem audioItem;

    Audioplayer_1586980662_c27e384e27_TrackInfoCallback(Audioplayer_1586980662_c27e384e27 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // Cancels the lookup timeout before any field is written.
        Audioplayer_1586980662_c27e384e27.clearTrackState(outer);
        outer.detailsTitle = this.audioItem.title;
        // With no track info, artist, album and genre become empty strings instead of null.
        if (result != null) {
            outer.detailsArtist = result.artist;
            outer.detailsAlbum = result.album;
            outer.detailsGenre = result.genre;
        } else {
            outer.detailsArtist = "";
            outer.detailsAlbum = "";
            outer.detailsGenre = "";
        }
        // The comment is always blank and the description always comes from the AudioItem, whether
        // or not metadata was found.
        outer.detailsComment = "";
        outer.detailsDescription = this.audioItem.description;
        Audioplayer_1586980662_c27e384e27.applyTrackItem(outer);
        // Set before showDialog(2) so the dialog sees the fields as complete.
        outer.detailsReady = true;
        // The selected track is shown only after the fields are applied and the flag is set.
        Audioplayer_1586980662_c27e384e27.prepareTrackDisplay(outer);
        outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
