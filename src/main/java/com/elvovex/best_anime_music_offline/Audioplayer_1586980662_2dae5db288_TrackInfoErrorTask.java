/*
 * On a track-info failure, removes the reading dialog and shows a long toast with the
 * unable_to_get_track_info string. No info fields or flags change, so the previous track's values
 * stay in place.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports that track info could not be obtained.
 */
final class Audioplayer_1586980662_2dae5db288_TrackInfoErrorTask implements Runnable {
   final Audioplayer_1586980662_2dae5db288 activity;

   Audioplayer_1586980662_2dae5db288_TrackInfoErrorTask(Audioplayer_1586980662_2dae5db288 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
