/*
 * Sets up PlayerScreenActivity for a second playlist, in the same way as
 * Audioplayer_1586980662_ed23560411. It works through
 * Audioplayer_1586980662_fa8d36c6df_PlaylistManager and uses trackUrl in place of a location
 * field. The overrides only create objects or forward calls. The real work is done by the download
 * listener, the track info callback and the tasks, which fill the fields here and then call the
 * static helpers. The fields must therefore be filled before applyTrackItem runs.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Lo-fi" screen, on Audioplayer_1586980662_fa8d36c6df_PlaylistManager.
 */
public class Audioplayer_1586980662_fa8d36c6df extends PlayerScreenActivity {
    /**
     * Each label pairs by position with a value passed in applyTrackItem. info_url goes with
     * trackUrl, which the helpers fill from the item's path.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_url};

    /** The message of the last failed or cancelled download. */
    String downloadMessage;
    /** The info fields shown in dialog 2. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /** Set once dialog 2 has been filled. */
    boolean trackInfoLoaded;

    public Audioplayer_1586980662_fa8d36c6df() {
        // Passes the id and the four resource arrays straight to PlayerScreenActivity.
        super("fa8d36c6df", R.string.playlist_name_fa8d36c6df, R.array.playlist_files_fa8d36c6df,
                R.array.playlist_titles_fa8d36c6df, R.array.playlist_descriptions_fa8d36c6df,
                R.array.playlist_track_types_fa8d36c6df);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_fa8d36c6df_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        // The prefix comes from getActionPrefix here, whereas extraPrefix below is a fixed string.
        return Audioplayer_1586980662_fa8d36c6df_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_fa8d36c6df_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_fa8d36c6df_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_fa8d36c6df_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_fa8d36c6df_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_fa8d36c6df_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_fa8d36c6df_TrackInfoErrorTask(this);
    }

    /**
     * Static bridges that the helper classes call with their activity. Each forwards to one
     * inherited method unchanged.
     */
    static void handleDownloadResult(Audioplayer_1586980662_fa8d36c6df activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_fa8d36c6df activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_fa8d36c6df activity) {
        activity.setTrackInfo(INFO_LABELS, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackUrl);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_fa8d36c6df activity) {
        activity.showSelectedTrack();
    }
}
