package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class Audioplayer_1586980662_ea4206b5cd_TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1586980662_ea4206b5cd activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1586980662_ea4206b5cd_TrackInfoErrorTask(Audioplayer_1586980662_ea4206b5cd audioplayer)
    {
        activity = audioplayer;
    }
}
