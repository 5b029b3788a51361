/*
 * The task holds one activity and one item. Each run rewrites all six track fields and sets
 * trackInfoLoaded, so no value from a previous track survives.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Fills the track fields from the item's title and URL only, clearing the rest, then shows dialog
 * 2 like the track-info callback.
 */
final class Audioplayer_1586980662_fa8d36c6df_ItemInfoTask implements Runnable {

	Audioplayer_1586980662_fa8d36c6df_ItemInfoTask(Audioplayer_1586980662_fa8d36c6df activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Audioplayer_1586980662_fa8d36c6df.clearTrackState(activity);
		// Here prepareTrackDisplay runs before the fields are filled, whereas the callback calls
		// it after applyTrackItem.
		Audioplayer_1586980662_fa8d36c6df.prepareTrackDisplay(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		// The item's path goes into trackUrl, the field labelled by info_url.
		activity.trackUrl = item.path;
		Audioplayer_1586980662_fa8d36c6df.applyTrackItem(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}

	final Audioplayer_1586980662_fa8d36c6df activity;
	final AudioItem item;
}
