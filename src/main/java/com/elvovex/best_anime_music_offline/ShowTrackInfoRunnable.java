package com.elvovex.best_anime_music_offline;

/** Runnable that shows the info dialog without TrackInfo details. */
final class ShowTrackInfoRunnable implements Runnable {
	/** Enclosing instance. */
	final AudioplayerActivity owner;

	/** Item whose info is shown. */
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner the enclosing instance
	 * @param item the item whose info is shown
	 */
	ShowTrackInfoRunnable(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoCallback with no details. Here the image is displayed before the
		// dialog is prepared.
		owner.removeDialog(PlayerScreenActivity.DIALOG_READING);

		owner.removeTimeout();
		owner.displayImage();
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = this.item.description;

		owner.showTrackInfoDialog();
		owner.infoShown = true;

		owner.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}
}
