/*
 * Runs on the main thread when a tag read throws or outlasts its timeout; the info fields and the
 * track list are left as they were.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class PlayerActivityTrackInfoErrorTask implements Runnable {
    final PlayerActivity owner;

    PlayerActivityTrackInfoErrorTask(PlayerActivity activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        owner.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
