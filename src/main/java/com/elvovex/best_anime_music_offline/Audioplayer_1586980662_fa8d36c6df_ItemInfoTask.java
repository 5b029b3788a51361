package com.elvovex.best_anime_music_offline;

/**
 * Fills the track fields from the item's title and URL only, clearing the rest, then shows dialog
 * 2 like the track-info callback.
 */
final class Audioplayer_1586980662_fa8d36c6df_ItemInfoTask implements Runnable {

	Audioplayer_1586980662_fa8d36c6df_ItemInfoTask(Audioplayer_1586980662_fa8d36c6df this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1586980662_fa8d36c6df.clearTrackState(this$0);
		Audioplayer_1586980662_fa8d36c6df.prepareTrackDisplay(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$item.path;
		Audioplayer_1586980662_fa8d36c6df.applyTrackItem(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1586980662_fa8d36c6df this$0;
	final AudioItem val$item;
}
