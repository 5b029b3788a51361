package com.elvovex.best_anime_music_offline;

/**
 * Fallback that shows dialog 2 for an item with only its title and file. All other metadata is
 * cleared.
 */
final class Audioplayer_1586980662_d1c09e72af_ItemInfoTask implements Runnable {
    final Audioplayer_1586980662_d1c09e72af this$0;
    final AudioItem val$audioItem;

    Audioplayer_1586980662_d1c09e72af_ItemInfoTask(Audioplayer_1586980662_d1c09e72af activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1586980662_d1c09e72af.clearTrackState(this.this$0);
        Audioplayer_1586980662_d1c09e72af.prepareTrackDisplay(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        Audioplayer_1586980662_d1c09e72af activity = this.this$0;
        String empty = "";
        activity.trackArtist = empty;
        this.this$0.trackAlbum = empty;
        this.this$0.trackGenre = empty;
        this.this$0.trackComment = empty;
        this.this$0.trackFile = this.val$audioItem.path;
        Audioplayer_1586980662_d1c09e72af.applyTrackItem(this.this$0);
        // The flag is set before the dialog opens, as in the track info callback.
        this.this$0.trackInfoPending = true;
        this.this$0.showDialog(2);
    }
}
