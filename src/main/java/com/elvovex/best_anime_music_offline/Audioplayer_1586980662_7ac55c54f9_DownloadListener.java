/*
 * Holds the screen and the item a download was started for, so onResult forwards the result with
 * that item; onStatus writes into a field shared by every listener of the screen, so the last
 * cancel or error wins.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_7ac55c54f9_DownloadListener implements Downloads.DownloadListener {
	final Audioplayer_1586980662_7ac55c54f9 outer;
	final AudioItem item;
	Audioplayer_1586980662_7ac55c54f9_DownloadListener(Audioplayer_1586980662_7ac55c54f9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		Audioplayer_1586980662_7ac55c54f9.handleDownloadResult(outer, item, result);
	}
	@Override
	public final void onStatus(String url, int downloaded) {
		// Only -3 and -1 record the url in failedDownloadUrl. Any other value leaves it unchanged.
		if (downloaded == Downloads.STATUS_CANCELLED || downloaded == Downloads.STATUS_ERROR) {
			outer.failedDownloadUrl = url;
		}
	}
}
