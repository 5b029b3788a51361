/*
 * Callback that takes the TrackInfo loaded for one AudioItem, or null, and turns it into the
 * screen's selection fields and the track-info dialog. Title and path always come from the item;
 * artist, album and genre come from the TrackInfo.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Callback for when track info has been loaded and we're ready to display it.
 *
 */
final class Audioplayer_1586980662_95a2199d47_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1586980662_95a2199d47 outer;
	final AudioItem audioItem;
	
	Audioplayer_1586980662_95a2199d47_TrackInfoCallback(Audioplayer_1586980662_95a2199d47 outerRef, AudioItem audioItem) { 
		this.outer = outerRef;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfoReturnValue) {
		// Dialog 3 is removed and the pending request cancelled before the track fields are filled
		// in.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		outer.cancelTrackInfoRequest();
		outer.selectedTrackTitle = audioItem.title;
		
		// TrackInfo.genre goes into selectedTrackDetails, matching the genre label in INFO_LABELS.
		// Fields of a non-null TrackInfo are copied unchanged, while a null TrackInfo blanks all
		// three.
		if (trackInfoReturnValue != null) {
			String artist = trackInfoReturnValue.artist;
			outer.selectedTrackArtist = artist;
			outer.selectedTrackAlbum = trackInfoReturnValue.album;
			outer.selectedTrackDetails = trackInfoReturnValue.genre;
		} else {
			outer.selectedTrackArtist = ""; 
			outer.selectedTrackAlbum = ""; 
			outer.selectedTrackDetails = "";
		}
		// The comment is always cleared, whatever track info came back.
		outer.selectedTrackComment = ""; 
		outer.selectedTrackPath = audioItem.path;
		// Every selected-track field is set before updateSelectedTrack and showDialog(2), so the
		// dialog shows this item's values.
		outer.updateSelectedTrack();
		outer.trackSelected = true;
		// Here the list refresh follows the field update and the flag, while the no-info task
		// refreshes first.
		outer.refreshTrackList();
		outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}
}
