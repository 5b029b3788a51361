/*
 * DialogCallback holding one activity and one item. It takes the title and path from the item and
 * artist, album and genre from the tags. It always blanks the comment, applies all six fields
 * through applyTrackItem, and then shows the track info dialog. The reading dialog is removed and
 * the info timeout cancelled first.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_fa8d36c6df_TrackInfoCallback implements DialogCallback {

	Audioplayer_1586980662_fa8d36c6df_TrackInfoCallback(Audioplayer_1586980662_fa8d36c6df activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Audioplayer_1586980662_fa8d36c6df.clearTrackState(activity);
		activity.trackTitle = item.title;
		// Without track info, artist, album and genre are set to empty strings so values from an
		// earlier track are not shown. Dialog 3 is removed before dialog 2 opens.
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackGenre = trackinfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment is blank even when tags exist, because TrackInfo's comment is never read
		// here.
		activity.trackComment = "";
		activity.trackUrl = item.path;
		Audioplayer_1586980662_fa8d36c6df.applyTrackItem(activity);
		// Set before dialog 2 is shown.
		activity.trackInfoLoaded = true;
		// This runs after applyTrackItem, unlike in the item info task.
		Audioplayer_1586980662_fa8d36c6df.prepareTrackDisplay(activity);
		activity.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}

	final Audioplayer_1586980662_fa8d36c6df activity;
	final AudioItem item;
}
