/*
 * Runnable returned by trackInfoError. It closes the activity's reading dialog and shows a long
 * toast saying the track info could not be read. No track field or trackInfoReady changes.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class Audioplayer_1586980662_ed23560411_TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

Audioplayer_1586980662_ed23560411_TrackInfoErrorTask(Audioplayer_1586980662_ed23560411 activity)
{
    super();
    outer = activity;
}

final Audioplayer_1586980662_ed23560411 outer;
}
