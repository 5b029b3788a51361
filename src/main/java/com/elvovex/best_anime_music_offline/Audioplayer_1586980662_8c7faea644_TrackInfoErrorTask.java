/*
 * Error path for track-info loading on the Audioplayer_1586980662_8c7faea644 screen. It uses that
 * screen as the toast's Context and does not cancel the timeout or touch trackInfoReady.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class Audioplayer_1586980662_8c7faea644_TrackInfoErrorTask
  implements Runnable
{
  final Audioplayer_1586980662_8c7faea644 owner;
  
  Audioplayer_1586980662_8c7faea644_TrackInfoErrorTask(Audioplayer_1586980662_8c7faea644 activity) { owner = activity; }
  
  @Override
  public final void run() {
    // Removes dialog 3, then shows a long toast.
    owner.removeDialog(PlayerScreenActivity.DIALOG_READING);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
