/*
 * Runnable for when no track info is available. It closes the reading dialog, cancels the pending
 * request and refreshes the list. It then fills the selection from the AudioItem alone and opens
 * the track-info dialog.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Shows the track options for the given audio item without any loaded track info.
 *
 */
final class Audioplayer_1586980662_95a2199d47_ItemInfoTask implements Runnable {
	final Audioplayer_1586980662_95a2199d47 outer;
	final AudioItem audioItem;
	
	Audioplayer_1586980662_95a2199d47_ItemInfoTask(Audioplayer_1586980662_95a2199d47 outerRef, AudioItem audioItem) { 
		this.outer = outerRef;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		// Cancelled before any field is written, as in the callback path.
		outer.cancelTrackInfoRequest();
		// Unlike the track-info callback, the list is refreshed here before the selection fields
		// are set and trackSelected is raised.
		outer.refreshTrackList();
		outer.selectedTrackTitle = audioItem.title;
		// All info fields are blanked, so only the title and path describe this item.
		outer.selectedTrackArtist = "";
		outer.selectedTrackAlbum = "";
		outer.selectedTrackDetails = "";
		outer.selectedTrackComment = "";
		// The path comes from the item, as in the callback path, so it is filled even without
		// TrackInfo.
		outer.selectedTrackPath = audioItem.path;
		outer.updateSelectedTrack();
		// Set only after updateSelectedTrack has pushed the fields, and before the dialog is
		// shown.
		outer.trackSelected = true;
		outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}
}
