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
        // Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
