/*
 * A Downloads.DownloadListener tied to one AudioItem of Audioplayer_1586980662_fa8d36c6df. It
 * passes every result on with that item and writes cancel and error messages into the activity's
 * downloadMessage.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_fa8d36c6df_DownloadListener implements Downloads.DownloadListener {

	Audioplayer_1586980662_fa8d36c6df_DownloadListener(Audioplayer_1586980662_fa8d36c6df activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		// The item given at construction travels with the result, not just the result's key.
		Audioplayer_1586980662_fa8d36c6df.handleDownloadResult(activity, item, downloadresult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only status codes -3 and -1 replace the stored download message. All other codes are
		// ignored.
		if (code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR)
			activity.downloadMessage = message;
	}

	final Audioplayer_1586980662_fa8d36c6df activity;
	final AudioItem item;
}
