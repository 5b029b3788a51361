/*
 * Failure path of a track info lookup; it keeps only the screen, since no item data is shown.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class Audioplayer_1586980662_bc001218e5_TrackInfoErrorTask
implements Runnable
{
    final Audioplayer_1586980662_bc001218e5 activity;
    
    Audioplayer_1586980662_bc001218e5_TrackInfoErrorTask(final Audioplayer_1586980662_bc001218e5 activity) {
        this.activity = activity;
    }
    
    /**
     * Closes dialog 3 and shows a long toast instead of track details.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // The activity serves as the Context for the toast, so the message appears over this
        // screen.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
