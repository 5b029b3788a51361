/*
 * Failure path of a track info lookup, holding only the screen since no item data is shown.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead of the track info dialog.
 */
final class Audioplayer_1586980662_d1c09e72af_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1586980662_d1c09e72af activity;

    Audioplayer_1586980662_d1c09e72af_TrackInfoErrorTask(Audioplayer_1586980662_d1c09e72af activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // The activity is the Context for the toast, so the message appears over this screen.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
