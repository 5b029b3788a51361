/*
 * Runnable returned by noTrackInfo. It closes the reading dialog, cancels the info timeout, fills
 * the activity's six track fields from the item's title and path alone and opens the track info
 * dialog. Every run rewrites all six fields, so nothing from a previous track stays.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_ed23560411_ItemInfoTask
	implements Runnable
{

	@Override
	public final void run()
	{
		// Same steps as the track-info callback, but with every metadata field left blank.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Audioplayer_1586980662_ed23560411.clearTrackState(outer);
		Audioplayer_1586980662_ed23560411.prepareTrackDisplay(outer);
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackLocation = audioItem.path;
		Audioplayer_1586980662_ed23560411.applyTrackItem(outer);
		// The flag is set only after applyTrackItem has taken the fields, just before the dialog
		// opens.
		outer.trackInfoReady = true;
		outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
	}

Audioplayer_1586980662_ed23560411_ItemInfoTask(Audioplayer_1586980662_ed23560411 activity, AudioItem item)
{
    super();
    outer = activity;
    audioItem = item;
}

final Audioplayer_1586980662_ed23560411 outer;
final AudioItem audioItem;
}
