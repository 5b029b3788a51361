/*
 * Runs when the Info button is tapped for a track with no cached file. It closes the reading
 * dialog, cancels any pending timeout and refreshes the list before filling the info fields. The
 * fields must be set before applyTrackItem, because that call builds the dialog text from them at
 * once.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Shows dialog 2 with only the item's title and URL. All other info fields are left empty.
 */
final class PlayerActivityItemInfoTask implements Runnable {
    final PlayerActivity owner;
    final AudioItem item;

    PlayerActivityItemInfoTask(PlayerActivity activity, AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(PlayerScreenActivity.DIALOG_READING);
        PlayerActivity.clearTrackState(owner);
        PlayerActivity.prepareTrackDisplay(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.path;
        PlayerActivity.applyTrackItem(owner);
        owner.infoDialogPending = true;
        owner.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
