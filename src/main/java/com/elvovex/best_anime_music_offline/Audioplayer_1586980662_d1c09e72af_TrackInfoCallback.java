/*
 * Handles the metadata result for one audio item.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Dialog callback for track info of one audio item. It closes dialog 3, fills the activity's track
 * fields and then opens dialog 2.
 */
final class Audioplayer_1586980662_d1c09e72af_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1586980662_d1c09e72af activity;
    final AudioItem item;

    Audioplayer_1586980662_d1c09e72af_TrackInfoCallback(Audioplayer_1586980662_d1c09e72af activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // The lookup timeout is cancelled before any field is written, so it cannot fire while the
        // dialog is being built.
        Audioplayer_1586980662_d1c09e72af.clearTrackState(this.activity);
        this.activity.trackTitle = this.item.title;
        // Only a null TrackInfo falls back to blanks; a delivered TrackInfo whose artist, album or
        // genre is null passes those nulls on unchanged.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is always blank and the file always comes from the item's path, whether or
        // not metadata arrived.
        this.activity.trackComment = "";
        this.activity.trackFile = this.item.path;
        Audioplayer_1586980662_d1c09e72af.applyTrackItem(this.activity);
        // All track fields and the pending flag are set before showDialog(2), so the dialog sees
        // this item's values.
        this.activity.trackInfoPending = true;
        // Showing the selected track comes after the fields are applied, just before the dialog
        // opens.
        Audioplayer_1586980662_d1c09e72af.prepareTrackDisplay(this.activity);
        this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
