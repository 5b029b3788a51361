/*
 * Receives download events for one item on the 2dae5db288 screen. Results go to the activity's
 * handleDownloadResult with the bound item, and status reports from a cancelled or failed download
 * store their path in downloadPath, overwriting any earlier one.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Download callback bound to one activity and item. Results are forwarded to the activity.
 */
final class Audioplayer_1586980662_2dae5db288_DownloadListener implements Downloads.DownloadListener {
   final Audioplayer_1586980662_2dae5db288 activity;
   final AudioItem item;

   Audioplayer_1586980662_2dae5db288_DownloadListener(Audioplayer_1586980662_2dae5db288 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      // The item comes from construction, not from the result, so one listener serves exactly one
      // item.
      Audioplayer_1586980662_2dae5db288.handleDownloadResult(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String path, int code) {
      // Only codes -3 and -1 record the path; other codes leave downloadPath unchanged.
      if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR) {
         this.activity.downloadPath = path;
      }

   }
}
