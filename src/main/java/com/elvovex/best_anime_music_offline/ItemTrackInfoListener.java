/*
 * Builds the track-info dialog from a TrackInfo result: title and description come from the audio
 * item, artist, album and year come from info, and genre is always empty. A null info leaves those
 * three fields empty instead of failing. Unlike ItemInfoTask, prepareTrackDisplay is called after
 * the fields are set.
 */
package com.elvovex.best_anime_music_offline;

final class ItemTrackInfoListener implements DialogCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    ItemTrackInfoListener(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
        AudioplayerActivity.clearTrackState(this.outer);
        this.outer.trackTitle = this.item.title;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackGenre = "";
        this.outer.trackDescription = item.description;
        AudioplayerActivity.applyTrackItem(this.outer);
        this.outer.trackInfoLoaded = true;
        AudioplayerActivity.prepareTrackDisplay(this.outer);
        this.outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
