/*
 * Failure path of a details lookup, holding only the screen since no item data is shown.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the details dialog.
 */
final class Audioplayer_1586980662_c27e384e27_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1586980662_c27e384e27 outer;

    Audioplayer_1586980662_c27e384e27_TrackInfoErrorTask(Audioplayer_1586980662_c27e384e27 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // The activity is the Context for the toast, so the message appears over this screen.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
