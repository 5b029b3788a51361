/*
 * Built for each Info tap by PlayerActivity.trackInfoCallback, and run on the main thread once the
 * tags of the item's cached file are read. Title and URL come from the item; artist, album and
 * genre come from the tags. A null TrackInfo gives empty strings instead, so the text never shows
 * the word null. The text is built before the list refresh, and dialog 2 is shown last.
 */
package com.elvovex.best_anime_music_offline;

final class PlayerActivityTrackInfoCallback implements DialogCallback {
    final PlayerActivity owner;
    final AudioItem item;

    PlayerActivityTrackInfoCallback(PlayerActivity activity, AudioItem item) {
        super();
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(PlayerScreenActivity.DIALOG_READING);
        PlayerActivity.clearTrackState(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.path;
        PlayerActivity.applyTrackItem(owner);
        owner.infoDialogPending = true;
        PlayerActivity.prepareTrackDisplay(owner);
        owner.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
