package com.elvovex.best_anime_music_offline;

/**
 * Listener for the download of an item. Remembers the URI reported with a
 * status code of -3 or -1.
 */
final class DownloadResultListener implements Downloads.DownloadListener {
	/** Enclosing instance. */
	final AudioplayerActivity owner;

	/** Item being downloaded. */
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner the enclosing instance
	 * @param item the Item being downloaded
	 */
	DownloadResultListener(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		// The result is handed to the owner together with the item it belongs to.
		owner.processDownloadResult(this.item, result);
	}

	@Override
	public final void onStatus(final String uri, final int statusCode) {
		// Only status codes -3 and -1 record the URI on the owner; all other codes are ignored.
		if (statusCode == Downloads.STATUS_CANCELLED || statusCode == Downloads.STATUS_ERROR) {
			owner.failedUri = uri;
		}
	}
}
