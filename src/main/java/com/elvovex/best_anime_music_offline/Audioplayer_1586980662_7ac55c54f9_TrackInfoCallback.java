/*
 * Handles a finished track-info lookup for one item: album, artist and year come from trackInfo
 * when it is present and are empty otherwise, trackDuration is always emptied, and title and url
 * always come from the item.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_7ac55c54f9_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1586980662_7ac55c54f9 outer;
	final AudioItem item;
	Audioplayer_1586980662_7ac55c54f9_TrackInfoCallback(Audioplayer_1586980662_7ac55c54f9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Audioplayer_1586980662_7ac55c54f9.clearTrackState(outer);
		outer.trackUrl = item.path;
		if (trackInfo != null) {
			outer.trackAlbum = trackInfo.album;
			outer.trackArtist = trackInfo.artist;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackYear = "";
		}
		outer.trackDuration = "";
		outer.trackTitle = item.title;
		Audioplayer_1586980662_7ac55c54f9.applyTrackItem(outer);
		// The flag is set and prepareTrackDisplay runs only after applyTrackItem, and the dialog
		// opens last.
		outer.showingTrackInfo = true;
		Audioplayer_1586980662_7ac55c54f9.prepareTrackDisplay(outer);
		outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}
}
