/*
 * Fallback run when no track metadata is fetched: it closes the reading dialog, cancels the lookup
 * timeout, shows the selected track, and opens the info dialog built only from the item's title
 * and path.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_bc001218e5_ItemInfoTask
implements Runnable
{
    final AudioItem item;
    final Audioplayer_1586980662_bc001218e5 activity;
    
    Audioplayer_1586980662_bc001218e5_ItemInfoTask(final Audioplayer_1586980662_bc001218e5 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_bc001218e5.clearTrackState(this.activity);
        // Here the selected track is shown before the fields are filled, the reverse of the track
        // info callback.
        Audioplayer_1586980662_bc001218e5.prepareTrackDisplay(this.activity);
        this.activity.infoTitle = this.item.title;
        // Blank strings overwrite whatever an earlier track left in these fields.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.path;
        // Runs only after all six fields hold this item's values.
        Audioplayer_1586980662_bc001218e5.applyTrackItem(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }
}
