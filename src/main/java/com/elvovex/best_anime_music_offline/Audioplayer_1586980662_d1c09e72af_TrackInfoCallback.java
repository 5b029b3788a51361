package com.elvovex.best_anime_music_offline;

/**
 * Dialog callback for track info of one audio item. It closes dialog 3, fills the activity's track
 * fields and then opens dialog 2.
 */
final class Audioplayer_1586980662_d1c09e72af_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1586980662_d1c09e72af this$0;
    final AudioItem val$audioItem;

    Audioplayer_1586980662_d1c09e72af_TrackInfoCallback(Audioplayer_1586980662_d1c09e72af activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1586980662_d1c09e72af.clearTrackState(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            Audioplayer_1586980662_d1c09e72af activity = this.this$0;
            String empty = "";
            activity.trackArtist = empty;
            this.this$0.trackAlbum = empty;
            this.this$0.trackGenre = empty;
        }
        Audioplayer_1586980662_d1c09e72af activity = this.this$0;
        String empty = "";
        activity.trackComment = empty;
        this.this$0.trackFile = this.val$audioItem.path;
        Audioplayer_1586980662_d1c09e72af.applyTrackItem(this.this$0);
        // All track fields and the pending flag are set before showDialog(2), so the dialog sees
        // this item's values.
        this.this$0.trackInfoPending = true;
        Audioplayer_1586980662_d1c09e72af.prepareTrackDisplay(this.this$0);
        this.this$0.showDialog(2);
    }
}
