/*
 * Fills the activity's track fields from the audio item alone: its title and description, with
 * artist, album, year and genre set to empty strings. It closes the reading dialog first and sets
 * trackInfoLoaded before showing the track-info dialog.
 */
package com.elvovex.best_anime_music_offline;

final class ItemInfoTask implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    ItemInfoTask(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
        AudioplayerActivity.clearTrackState(this.outer);
        AudioplayerActivity.prepareTrackDisplay(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackGenre = "";
        this.outer.trackDescription = item.description;
        AudioplayerActivity.applyTrackItem(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
