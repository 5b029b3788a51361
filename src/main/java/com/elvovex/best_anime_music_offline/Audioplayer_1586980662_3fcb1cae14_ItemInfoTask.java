/*
 * run closes the reading dialog and cancels the track-info timeout through clearTrackState. It
 * then writes the six tag fields and pushes them to the base screen through applyTrackItem. Last,
 * it sets tagDialogPending and opens the info dialog, in that order.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Used when no track info is available. Only the title and file name come from the item, and every
 * other tag is empty.
 */
final class Audioplayer_1586980662_3fcb1cae14_ItemInfoTask implements Runnable {
    final Audioplayer_1586980662_3fcb1cae14 activity;
    final AudioItem item;

    Audioplayer_1586980662_3fcb1cae14_ItemInfoTask(Audioplayer_1586980662_3fcb1cae14 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, as in the trackInfo callback.
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_3fcb1cae14.clearTrackState(this.activity);
        Audioplayer_1586980662_3fcb1cae14.prepareTrackDisplay(this.activity);
        this.activity.tagTitle = this.item.title;
        this.activity.tagArtist = "";
        this.activity.tagAlbum = "";
        this.activity.tagGenre = "";
        this.activity.tagComment = "";
        this.activity.tagFileName = this.item.path;
        // applyTrackItem reads the tag fields, so every assignment above must stay before it;
        // unlike the callback, prepareTrackDisplay here already ran before the fields were set.
        Audioplayer_1586980662_3fcb1cae14.applyTrackItem(this.activity);
        this.activity.tagDialogPending = true;
        this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
