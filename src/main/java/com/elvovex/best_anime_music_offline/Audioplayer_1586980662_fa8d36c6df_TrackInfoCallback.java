package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_fa8d36c6df_TrackInfoCallback implements DialogCallback {

	Audioplayer_1586980662_fa8d36c6df_TrackInfoCallback(Audioplayer_1586980662_fa8d36c6df this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1586980662_fa8d36c6df.clearTrackState(this$0);
		this$0.trackTitle = item.title;
		// Without track info, artist, album and genre are set to empty strings so values from an
		// earlier track are not shown. Dialog 3 is removed before dialog 2 opens.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = item.path;
		Audioplayer_1586980662_fa8d36c6df.applyTrackItem(this$0);
		// Set before dialog 2 is shown.
		this$0.trackInfoLoaded = true;
		Audioplayer_1586980662_fa8d36c6df.prepareTrackDisplay(this$0);
		this$0.showDialog(2);
	}

	final Audioplayer_1586980662_fa8d36c6df this$0;
	final AudioItem item;
}
