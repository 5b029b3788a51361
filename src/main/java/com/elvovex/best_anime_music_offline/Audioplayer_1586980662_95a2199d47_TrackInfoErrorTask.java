/*
 * Error path for track-info loading on the Movie Themes screen. Unlike both success paths, it
 * neither fills the selection fields nor sets trackSelected, so these keep their earlier values.
 */
package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/**
 * Callback for when track info is not successfully loaded.
 *
 */
final class Audioplayer_1586980662_95a2199d47_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1586980662_95a2199d47 outer;
	
	Audioplayer_1586980662_95a2199d47_TrackInfoErrorTask(Audioplayer_1586980662_95a2199d47 outerRef) { 
		this.outer = outerRef;
	}
	
	@Override
	public final void run() {
		// Only the dialog is removed; the track-info request is not cancelled here. The outer
		// object serves as the Context for the toast.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
