/*
 * Runnable that, on the given Audioplayer_1586980662_7ac55c54f9 screen, removes the reading dialog
 * and shows a long toast saying track info could not be got, with the screen as the toast's
 * Context.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

final class Audioplayer_1586980662_7ac55c54f9_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1586980662_7ac55c54f9 outer;
	Audioplayer_1586980662_7ac55c54f9_TrackInfoErrorTask(Audioplayer_1586980662_7ac55c54f9 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		// Dialog 3 is closed and only a toast is shown. No track fields change.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
