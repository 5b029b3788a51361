/*
 * Fallback run when no track metadata is fetched for an item.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Fills the details with title and description only and leaves the other fields blank.
 */
final class Audioplayer_1586980662_c27e384e27_ItemInfoTask implements Runnable {
    final Audioplayer_1586980662_c27e384e27 outer;
    final AudioItem audioItem;

    Audioplayer_1586980662_c27e384e27_ItemInfoTask(Audioplayer_1586980662_c27e384e27 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // The reading dialog is removed and the timeout cancelled before the fields change.
        Audioplayer_1586980662_c27e384e27.clearTrackState(outer);
        // The selected track is shown before the fields are filled, the reverse of the order in
        // the track info callback.
        Audioplayer_1586980662_c27e384e27.prepareTrackDisplay(outer);
        outer.detailsTitle = this.audioItem.title;
        // Blank strings clear whatever a previous track left in these fields.
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsGenre = "";
        outer.detailsComment = "";
        outer.detailsDescription = this.audioItem.description;
        // Called only after all six fields hold this item's values.
        Audioplayer_1586980662_c27e384e27.applyTrackItem(outer);
        outer.detailsReady = true;
        outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
