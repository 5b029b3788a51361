package com.elvovex.best_anime_music_offline;

import android.widget.Toast;

/** Runnable for displaying error on fetching the TrackInfo Details. */
final class TrackInfoErrorRunnable implements Runnable {
	/** Enclosing instance. */
	final AudioplayerActivity owner;

	/**
	 * Constructor.
	 *
	 * @param owner the enclosing instance
	 */
	TrackInfoErrorRunnable(final AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown in its place; dialog 2 is not shown.
		owner.removeDialog(PlayerScreenActivity.DIALOG_READING);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
