/*
 * Per-item download listener for the Movie Themes screen. A result is forwarded with its AudioItem
 * to onTrackDownloaded, which plays it. A cancelled or failed status stores the given ID in
 * failedDownloadId.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Listener for the download of the given audio item.
 *
 */
final class Audioplayer_1586980662_95a2199d47_DownloadListener implements Downloads.DownloadListener {
	final Audioplayer_1586980662_95a2199d47 outer;
	final AudioItem audioItem;
	
	Audioplayer_1586980662_95a2199d47_DownloadListener(Audioplayer_1586980662_95a2199d47 outerRef, AudioItem audioItem) { 
		this.outer = outerRef;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		outer.onTrackDownloaded(audioItem, downloadResult);
	}

	@Override
	public final void onStatus(String failedId, int errorCode) {
		// Only error codes -3 and -1 record the failed ID on the outer object. Any other code is
		// ignored.
		if ((errorCode == Downloads.STATUS_CANCELLED) || (errorCode == Downloads.STATUS_ERROR)) {
			// Each new failure overwrites the previous ID, and a success does not clear it.
			outer.failedDownloadId = failedId;
		}
	}
}
