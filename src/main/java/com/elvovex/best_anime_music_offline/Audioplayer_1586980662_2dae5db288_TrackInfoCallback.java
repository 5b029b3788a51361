/*
 * Handles a track-info result for one item on the 2dae5db288 screen. Album, artist and genre come
 * from the result when there is one; title and path always come from the item.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Track-info callback: closes dialog 3, fills the activity's info fields for the item, then shows
 * dialog 2.
 */
final class Audioplayer_1586980662_2dae5db288_TrackInfoCallback implements DialogCallback {
   final Audioplayer_1586980662_2dae5db288 activity;
   final AudioItem item;

   Audioplayer_1586980662_2dae5db288_TrackInfoCallback(Audioplayer_1586980662_2dae5db288 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
      // This cancels the track-info timeout before any field changes.
      Audioplayer_1586980662_2dae5db288.clearTrackState(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null info leaves album, artist and genre empty rather than keeping the previous track's
      // values.
      if(info != null) {
         // Members are copied as given, so a null member of info reaches setTrackInfo as null
         // rather than as an empty string.
         this.activity.infoAlbum = info.album;
         this.activity.infoArtist = info.artist;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoAlbum = "";
         this.activity.infoArtist = "";
         this.activity.infoGenre = "";
      }

      // The comment is always cleared, even when track info is present.
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1586980662_2dae5db288.applyTrackItem(this.activity);
      // Set before showDialog so the flag is already true when dialog 2 is shown.
      this.activity.infoDialogShown = true;
      // showSelectedTrack runs after the values are pushed but before the dialog opens.
      Audioplayer_1586980662_2dae5db288.prepareTrackDisplay(this.activity);
      this.activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
   }
}
