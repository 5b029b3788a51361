package com.elvovex.best_anime_music_offline;

/** Callback receiving the TrackInfo of an item. */
final class TrackInfoCallback implements DialogCallback {
	/** Enclosing instance. */
	final AudioplayerActivity owner;

	/** Item for which to load the TrackInfo details. */
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner the enclosing instance
	 * @param item the item whose TrackInfo is loaded
	 */
	TrackInfoCallback(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed, and the timeout cleared, before dialog 2 is shown.
		owner.removeDialog(PlayerScreenActivity.DIALOG_READING);

		owner.removeTimeout();

		owner.infoTitle = this.item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = this.item.description;

		owner.showTrackInfoDialog();
		// Set after the dialog is prepared and before the image is displayed and dialog 2 is
		// shown.
		owner.infoShown = true;

		owner.displayImage();

		owner.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}
}
