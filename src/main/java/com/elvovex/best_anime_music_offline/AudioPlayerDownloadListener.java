/*
 * Forwards one item's download events to the player screen. Error and cancellation statuses store
 * the URL in failedUrl and other statuses are dropped. The final result goes to
 * AudioPlayer.handleDownloadResult together with the item.
 */
package com.elvovex.best_anime_music_offline;

final class AudioPlayerDownloadListener implements Downloads.DownloadListener {
   final AudioPlayer outer;
   final AudioItem item;

   AudioPlayerDownloadListener(AudioPlayer outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onStatus(String url, int code) {
      // Only codes -1 and -3 record the failed url. Any other code is ignored.
      if(code != Downloads.STATUS_ERROR) {
         if(code != Downloads.STATUS_CANCELLED) {
            return;
         }

         this.outer.failedUrl = url;
      }

      this.outer.failedUrl = url;
   }

   @Override
   public final void onResult(DownloadResult result) {
      AudioPlayer.handleDownloadResult(this.outer, this.item, result);
   }
}
