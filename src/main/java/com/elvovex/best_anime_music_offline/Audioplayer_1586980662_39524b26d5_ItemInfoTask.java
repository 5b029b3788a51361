/*
 * Fallback Runnable for an item without track info: it closes the reading dialog, cancels the
 * track-info timeout and fills the fields from the item before showing the track-info dialog.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Opens the info dialog with only the item's title and path; all tag fields are left blank.
 * prepareTrackDisplay runs before the fields are filled here.
 */
final class Audioplayer_1586980662_39524b26d5_ItemInfoTask implements Runnable {
    Audioplayer_1586980662_39524b26d5_ItemInfoTask(Audioplayer_1586980662_39524b26d5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Audioplayer_1586980662_39524b26d5.clearTrackState(activity);
        Audioplayer_1586980662_39524b26d5.prepareTrackDisplay(activity);
        // The item title goes into infoItemTitle, not infoTitle; infoTitle holds the tag title and
        // is blanked here.
        activity.infoItemTitle = item.title;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoItemPath = item.path;
        Audioplayer_1586980662_39524b26d5.applyTrackItem(activity);
        // The flag is set only once the values are passed on, just before the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
    }

    private final Audioplayer_1586980662_39524b26d5 activity;
    private final AudioItem item;
}
