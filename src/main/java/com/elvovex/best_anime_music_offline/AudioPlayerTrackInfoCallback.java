/*
 * Shows read tags for one item. It closes the reading dialog, cancels the info timeout and copies
 * title, artist and album from the info, or empty strings when none was read. It takes name and
 * path from the item, applies the fields, marks them ready and opens the track-info dialog.
 */
package com.elvovex.best_anime_music_offline;

final class AudioPlayerTrackInfoCallback implements DialogCallback {
   final AudioPlayer outer;
   final AudioItem item;

   AudioPlayerTrackInfoCallback(AudioPlayer outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
      AudioPlayer.clearTrackState(this.outer);
      this.outer.itemName = this.item.title;
      if(info != null) {
         this.outer.trackTitle = info.title;
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
      } else {
         this.outer.trackTitle = "";
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
      }

      this.outer.trackExtra = "";
      this.outer.itemPath = this.item.path;
      AudioPlayer.applyTrackItem(this.outer);
      // trackReady is set before prepareTrackDisplay runs.
      this.outer.trackReady = true;
      AudioPlayer.prepareTrackDisplay(this.outer);
      this.outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
   }
}
