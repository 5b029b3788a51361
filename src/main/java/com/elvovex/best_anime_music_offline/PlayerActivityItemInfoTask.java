package com.elvovex.best_anime_music_offline;

/**
 * Shows dialog 2 with only the item's title and URL. All other info fields are left empty.
 */
final class PlayerActivityItemInfoTask implements Runnable {
    final PlayerActivity owner;
    final AudioItem val$item;

    PlayerActivityItemInfoTask(PlayerActivity activity, AudioItem item) {
        super();
        owner = activity;
        val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        PlayerActivity.clearTrackState(owner);
        PlayerActivity.prepareTrackDisplay(owner);
        owner.infoTitle = val$item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = val$item.path;
        PlayerActivity.applyTrackItem(owner);
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }
}
