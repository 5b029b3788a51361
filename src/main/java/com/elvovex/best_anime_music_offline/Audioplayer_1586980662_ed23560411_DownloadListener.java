/*
 * A Downloads.DownloadListener built for one AudioItem of Audioplayer_1586980662_ed23560411.
 * Results always go to handleDownloadResult together with that item. A cancel or error message
 * overwrites lastErrorMessage, and any later call overwrites it again.
 */
package com.elvovex.best_anime_music_offline;

/**
 * Hands download results to the activity and keeps the message for selected status codes.
 */
final class Audioplayer_1586980662_ed23560411_DownloadListener implements Downloads.DownloadListener
{

	Audioplayer_1586980662_ed23560411_DownloadListener(Audioplayer_1586980662_ed23560411 activity, AudioItem item)
	{
		super();
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_1586980662_ed23560411.handleDownloadResult(outer, audioItem, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 keep their message.
		if(code == Downloads.STATUS_CANCELLED || code == Downloads.STATUS_ERROR)
		{
			// Other codes leave the previous lastErrorMessage in place.
			outer.lastErrorMessage = message;
		}
	}
/**
 * Both fields are fixed at construction, so one listener belongs to one download of one item.
 */
final Audioplayer_1586980662_ed23560411 outer;
final AudioItem audioItem;
}
