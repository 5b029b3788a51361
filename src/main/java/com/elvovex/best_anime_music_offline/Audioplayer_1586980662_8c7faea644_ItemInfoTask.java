/*
 * Runnable for one AudioItem that closes the reading dialog, cancels the track-info timeout, and
 * then builds the track-info dialog from the item alone.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_8c7faea644_ItemInfoTask
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1586980662_8c7faea644 owner;
  
  Audioplayer_1586980662_8c7faea644_ItemInfoTask(Audioplayer_1586980662_8c7faea644 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  /**
   * Fallback that fills only the title and description from the item and blanks the rest, so
   * dialog 2 shows nothing left over.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(PlayerScreenActivity.DIALOG_READING);
    
    Audioplayer_1586980662_8c7faea644.clearTrackState(owner);
    Audioplayer_1586980662_8c7faea644.prepareTrackDisplay(owner);
    
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    // Pushes the just-set fields, with INFO_LABELS, to setTrackInfo, so artist, album, year and
    // comment show as empty strings.
    Audioplayer_1586980662_8c7faea644.applyTrackItem(owner);
    
    // Raised only after the fields are applied, so within this method the flag never marks a
    // half-filled dialog.
    owner.trackInfoReady = true;
    
    owner.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
  }
}
