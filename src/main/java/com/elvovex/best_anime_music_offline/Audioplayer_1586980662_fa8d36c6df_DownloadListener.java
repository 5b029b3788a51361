package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_fa8d36c6df_DownloadListener implements Downloads.DownloadListener {

	Audioplayer_1586980662_fa8d36c6df_DownloadListener(Audioplayer_1586980662_fa8d36c6df this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		Audioplayer_1586980662_fa8d36c6df.handleDownloadResult(this$0, val$audioItem, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 replace the stored download message. All other codes are
		// ignored.
		if (i == -3 || i == -1)
			this$0.downloadMessage = s;
	}

	final Audioplayer_1586980662_fa8d36c6df this$0;
	final AudioItem val$audioItem;
}
