/*
 * Callback that receives the TrackInfo for one AudioItem. It closes the reading dialog, cancels
 * the track-info timeout and fills the screen's info fields from the item and the TrackInfo. It
 * then pushes them to setTrackInfo, marks trackInfoReady and opens the track-info dialog.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_8c7faea644_TrackInfoCallback
  implements DialogCallback
{
  final AudioItem item;
  final Audioplayer_1586980662_8c7faea644 owner;
  
  Audioplayer_1586980662_8c7faea644_TrackInfoCallback(Audioplayer_1586980662_8c7faea644 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo track)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    owner.removeDialog(PlayerScreenActivity.DIALOG_READING);
    
    Audioplayer_1586980662_8c7faea644.clearTrackState(owner);
    
    owner.infoTitle = item.title;
    // A null TrackInfo sets artist, album and year to empty strings rather than null. The fields
    // of a non-null TrackInfo are copied unchanged.
    if (track != null) {
      owner.infoArtist = track.artist;
      owner.infoAlbum = track.album;
      owner.infoYear = track.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    // TrackInfo supplies no comment here, so the comment is always blank, whatever came back.
    owner.infoComment = "";
    owner.infoDescription = item.description;
    Audioplayer_1586980662_8c7faea644.applyTrackItem(owner);
    
    // trackInfoReady is set before the call below and before showDialog(2); the Runnable fallback
    // makes that call before filling the fields.
    owner.trackInfoReady = true;
    
    Audioplayer_1586980662_8c7faea644.prepareTrackDisplay(owner);
    
    owner.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
  }
}
