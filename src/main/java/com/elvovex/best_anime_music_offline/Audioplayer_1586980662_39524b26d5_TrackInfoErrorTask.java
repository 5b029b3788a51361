package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) when track info cannot be
 * fetched.
 */
final class Audioplayer_1586980662_39524b26d5_TrackInfoErrorTask implements Runnable {
    Audioplayer_1586980662_39524b26d5_TrackInfoErrorTask(Audioplayer_1586980662_39524b26d5 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audioplayer_1586980662_39524b26d5 activity;
}
