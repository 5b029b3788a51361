/*
 * The no-info fallback for this screen: run fills trackTitle and trackUrl from the item, empties
 * the other four fields, applies them and shows the info dialog.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_7ac55c54f9_ItemInfoTask implements Runnable {
	final Audioplayer_1586980662_7ac55c54f9 outer;
	final AudioItem item;
	Audioplayer_1586980662_7ac55c54f9_ItemInfoTask(Audioplayer_1586980662_7ac55c54f9 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		// This is the same as the track info callback with no info: all detail fields are cleared
		// before dialog 2 opens.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Audioplayer_1586980662_7ac55c54f9.clearTrackState(outer);
		Audioplayer_1586980662_7ac55c54f9.prepareTrackDisplay(outer);
		outer.trackUrl = item.path;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackYear = "";
		outer.trackDuration = "";
		outer.trackTitle = item.title;
		// applyTrackItem reads all six fields, so every assignment above must stay before it;
		// prepareTrackDisplay here runs before them, unlike in the callback.
		Audioplayer_1586980662_7ac55c54f9.applyTrackItem(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}
}
