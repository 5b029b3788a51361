/*
 * Per-item download listener. onResult passes the result and the stored AudioItem to the screen's
 * static handleDownloadResult, which plays it. onStatus stores the tag of a cancelled or failed
 * download in the screen's downloadErrorTag.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Download listener tied to one AudioItem; each result is handed to the owner together with that
 * item.
 */
final class Audioplayer_1586980662_8c7faea644_DownloadListener
  implements Downloads.DownloadListener
{
  final AudioItem item;
  final Audioplayer_1586980662_8c7faea644 owner;
  
  Audioplayer_1586980662_8c7faea644_DownloadListener(Audioplayer_1586980662_8c7faea644 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult downloadResult) {
    Audioplayer_1586980662_8c7faea644.handleDownloadResult(owner, item, downloadResult);
  }
  
  @Override
  public final void onStatus(String tag, int err) {
    // Only error codes -3 and -1 record the tag on the owner; every other code is ignored.
    if ((err == Downloads.STATUS_CANCELLED) || (err == Downloads.STATUS_ERROR)) {
      // A later failure overwrites the earlier tag, and nothing here clears it on success.
      owner.downloadErrorTag = tag;
    }
  }
}
