/*
 * Holds only the activity passed in and acts when run; it assigns no field of that activity, so
 * any track info shown earlier is left in place.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be
 * fetched.
 */
final class Audioplayer_1586980662_39524b26d5_TrackInfoErrorTask implements Runnable {
    Audioplayer_1586980662_39524b26d5_TrackInfoErrorTask(Audioplayer_1586980662_39524b26d5 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1586980662_39524b26d5 activity;
}
