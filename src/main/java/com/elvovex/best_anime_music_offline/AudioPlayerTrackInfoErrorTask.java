package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorTask implements Runnable {
   final AudioPlayer outer;

   AudioPlayerTrackInfoErrorTask(AudioPlayer outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
