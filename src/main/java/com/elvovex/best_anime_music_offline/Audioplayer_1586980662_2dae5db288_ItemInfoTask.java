/*
 * Runnable for the case where no track info is read: it closes the reading dialog, cancels the
 * track-info timeout and shows the selected track before writing the fields from the item.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Shows the info dialog for the item with only title and path filled. Every other info field is
 * blanked so no earlier track's values remain.
 */
final class Audioplayer_1586980662_2dae5db288_ItemInfoTask implements Runnable {
   final Audioplayer_1586980662_2dae5db288 activity;
   final AudioItem item;

   Audioplayer_1586980662_2dae5db288_ItemInfoTask(Audioplayer_1586980662_2dae5db288 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
      Audioplayer_1586980662_2dae5db288.clearTrackState(this.activity);
      // Here showSelectedTrack runs before the fields are written, while the track-info callback
      // runs it after applyTrackItem.
      Audioplayer_1586980662_2dae5db288.prepareTrackDisplay(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoAlbum = "";
      this.activity.infoArtist = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1586980662_2dae5db288.applyTrackItem(this.activity);
      // The flag is set only after applyTrackItem has passed the values on.
      this.activity.infoDialogShown = true;
      this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
   }
}
