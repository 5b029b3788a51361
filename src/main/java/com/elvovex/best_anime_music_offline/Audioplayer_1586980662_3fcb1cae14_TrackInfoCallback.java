/*
 * Completes a track-info lookup for one item: onTrackInfo closes the reading dialog, cancels the
 * timeout and copies artist, album and genre from the result into the activity's tag fields before
 * opening the info dialog. It differs from the item-only fallback in order, running
 * prepareTrackDisplay after the fields are applied rather than before.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_3fcb1cae14_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1586980662_3fcb1cae14 activity;
    final AudioItem item;

    Audioplayer_1586980662_3fcb1cae14_TrackInfoCallback(Audioplayer_1586980662_3fcb1cae14 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Fills the tag fields for the item and opens dialog 2. A null trackInfo leaves artist, album
     * and genre empty. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_3fcb1cae14.clearTrackState(this.activity);
        // Title and file name always come from the item, not from trackInfo.
        this.activity.tagTitle = this.item.title;
        if (trackInfo != null) {
            // Values are copied as given, so a null field inside trackInfo reaches applyTrackItem
            // as null, not as an empty string.
            this.activity.tagArtist = trackInfo.artist;
            this.activity.tagAlbum = trackInfo.album;
            this.activity.tagGenre = trackInfo.genre;
        } else {
            this.activity.tagArtist = "";
            this.activity.tagAlbum = "";
            this.activity.tagGenre = "";
        }
        this.activity.tagComment = "";
        this.activity.tagFileName = this.item.path;
        Audioplayer_1586980662_3fcb1cae14.applyTrackItem(this.activity);
        // The pending flag is set before showDialog(2) is called.
        this.activity.tagDialogPending = true;
        Audioplayer_1586980662_3fcb1cae14.prepareTrackDisplay(this.activity);
        this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
