/*
 * Fills the track-info dialog from the item alone when no tags could be read. It closes the
 * reading dialog, stops the info timeout and shows the selected track. It then takes name and path
 * from the item, leaves the tag fields empty, applies them and opens the info dialog.
 */
package com.elvovex.best_anime_music_offline;

final class AudioPlayerItemInfoTask implements Runnable {
   final AudioPlayer outer;
   final AudioItem item;

   AudioPlayerItemInfoTask(AudioPlayer outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Gives the same fields as a null TrackInfo, but prepareTrackDisplay runs before the item
      // fields and trackReady are set.
      this.outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
      AudioPlayer.clearTrackState(this.outer);
      AudioPlayer.prepareTrackDisplay(this.outer);
      this.outer.itemName = this.item.title;
      this.outer.trackTitle = "";
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackExtra = "";
      this.outer.itemPath = this.item.path;
      AudioPlayer.applyTrackItem(this.outer);
      this.outer.trackReady = true;
      this.outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
   }
}
