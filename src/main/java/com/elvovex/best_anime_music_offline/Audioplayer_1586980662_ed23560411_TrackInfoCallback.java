/*
 * DialogCallback that turns the tags read for one item into the activity's track info dialog. It
 * closes the reading dialog and cancels the info timeout. It takes the title and path from the
 * item, and artist, album and genre from the tags. Then it pushes all six fields through
 * applyTrackItem and opens the dialog.
 */
package com.elvovex.best_anime_music_offline;

final class Audioplayer_1586980662_ed23560411_TrackInfoCallback implements DialogCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo blanks artist, album and genre rather than leaving earlier values.
		outer.removeDialog(PlayerScreenActivity.DIALOG_READING);
		Audioplayer_1586980662_ed23560411.clearTrackState(outer);
		outer.trackTitle = audioItem.title;
		if(trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment field is always blank here, even when tags were read.
		outer.trackComment = "";
		outer.trackLocation = audioItem.path;
		Audioplayer_1586980662_ed23560411.applyTrackItem(outer);
		// Set after every track field is filled and before dialog 2 is shown.
		outer.trackInfoReady = true;
		// Unlike the item info task, this calls prepareTrackDisplay only after the fields have
		// been applied.
		Audioplayer_1586980662_ed23560411.prepareTrackDisplay(outer);
		outer.showDialog(PlayerScreenActivity.DIALOG_TRACK_INFO);
		
	}

Audioplayer_1586980662_ed23560411_TrackInfoCallback(Audioplayer_1586980662_ed23560411 activity, AudioItem item)
{
    super();
    outer = activity;
    audioItem = item;
}

final Audioplayer_1586980662_ed23560411 outer;
final AudioItem audioItem;
}
