/*
 * Handles a track-info result for one item on the 39524b26d5 screen. Tag title, artist and album
 * come from the result when it is present, while the item's own title and path are always used.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Track-info callback: it closes dialog 3, fills the activity's info fields from the item and the
 * result, then shows dialog 2.
 */
final class Audioplayer_1586980662_39524b26d5_TrackInfoCallback implements DialogCallback {
    Audioplayer_1586980662_39524b26d5_TrackInfoCallback(Audioplayer_1586980662_39524b26d5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // This cancels the track-info timeout before any field is written.
        Audioplayer_1586980662_39524b26d5.clearTrackState(activity);
        activity.infoItemTitle = item.title;
        // A null result still opens the dialog, with blank title, artist and album fields.
        if (t != null) {
            // Members are copied as given, so a null member of t reaches setTrackInfo as null, not
            // as an empty string.
            activity.infoTitle = t.title;
            activity.infoArtist = t.artist;
            activity.infoAlbum = t.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // The comment field is always cleared.
        activity.infoComment = "";
        activity.infoItemPath = item.path;
        Audioplayer_1586980662_39524b26d5.applyTrackItem(activity);
        activity.showingTrackInfo = true;
        // showSelectedTrack runs after the values are pushed, unlike the no-info task, which runs
        // it first.
        Audioplayer_1586980662_39524b26d5.prepareTrackDisplay(activity);
        activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }

    private final Audioplayer_1586980662_39524b26d5 activity;
    private final AudioItem item;
}
