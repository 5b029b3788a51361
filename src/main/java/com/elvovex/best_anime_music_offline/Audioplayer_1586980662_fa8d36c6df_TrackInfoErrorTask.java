/*
 * Returned by trackInfoError. It leaves the track fields and trackInfoLoaded as they are and only
 * removes the reading dialog before the toast.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1586980662_fa8d36c6df_TrackInfoErrorTask implements Runnable {

	Audioplayer_1586980662_fa8d36c6df_TrackInfoErrorTask(Audioplayer_1586980662_fa8d36c6df activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1586980662_fa8d36c6df activity;
}
