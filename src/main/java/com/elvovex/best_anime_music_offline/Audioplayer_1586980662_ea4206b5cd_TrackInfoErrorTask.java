/*
 * Runnable that, when run, closes the reading dialog of the Audioplayer_1586980662_ea4206b5cd it
 * holds and shows a long toast saying the track info could not be read.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class Audioplayer_1586980662_ea4206b5cd_TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1586980662_ea4206b5cd activity;

    @Override
    public final void run()
    {
        activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1586980662_ea4206b5cd_TrackInfoErrorTask(Audioplayer_1586980662_ea4206b5cd audioplayer)
    {
        activity = audioplayer;
    }
}
