/*
 * Closes the reading dialog and shows a long toast saying the track info could not be read; the
 * info fields stay untouched.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorTask implements Runnable {
   final AudioPlayer outer;

   AudioPlayerTrackInfoErrorTask(AudioPlayer outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
