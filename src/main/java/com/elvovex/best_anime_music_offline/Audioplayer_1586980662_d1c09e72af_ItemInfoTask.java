/*
 * Fallback run when no track metadata is fetched.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Fallback that shows dialog 2 for an item with only its title and file. All other metadata is
 * cleared.
 */
final class Audioplayer_1586980662_d1c09e72af_ItemInfoTask implements Runnable {
    final Audioplayer_1586980662_d1c09e72af activity;
    final AudioItem item;

    Audioplayer_1586980662_d1c09e72af_ItemInfoTask(Audioplayer_1586980662_d1c09e72af activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // The reading dialog is removed and the lookup timeout cancelled before any field changes.
        Audioplayer_1586980662_d1c09e72af.clearTrackState(this.activity);
        // The selected track is shown before the fields are filled, the reverse of the order in
        // the track info callback.
        Audioplayer_1586980662_d1c09e72af.prepareTrackDisplay(this.activity);
        this.activity.trackTitle = this.item.title;
        // Blank strings overwrite values that an earlier track may have left in these fields.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        // The file field always shows the item's path.
        this.activity.trackFile = this.item.path;
        // Runs only after all six fields hold this item's values.
        Audioplayer_1586980662_d1c09e72af.applyTrackItem(this.activity);
        // The flag is set before the dialog opens, as in the track info callback.
        this.activity.trackInfoPending = true;
        this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
