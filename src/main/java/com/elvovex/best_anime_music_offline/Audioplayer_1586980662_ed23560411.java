/*
 * Binds the shared PlayerScreenActivity to one playlist. The constructor hands over the playlist's
 * id and resource arrays. Each override either forwards to
 * Audioplayer_1586980662_ed23560411_PlaylistManager or builds this screen's own listener, callback
 * or task around this activity and an item. Those helpers write the track fields and
 * lastErrorMessage directly and then call the static methods below. The six fields must therefore
 * be set before applyTrackItem reads them.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Vocals" screen, on Audioplayer_1586980662_ed23560411_PlaylistManager.
 */
public class Audioplayer_1586980662_ed23560411 extends PlayerScreenActivity {
    /**
     * Each label pairs by position with one of the six values that applyTrackItem passes to
     * setTrackInfo, and the last one goes with trackLocation. Adding, moving or removing a field
     * means changing both lists together.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_location};

    /** The message of the last failed or cancelled download. */
    String lastErrorMessage;
    /** The info fields shown in dialog 2. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /** Set once dialog 2 has been filled. */
    boolean trackInfoReady;

    public Audioplayer_1586980662_ed23560411() {
        // The id and the four resource arrays go to PlayerScreenActivity unchanged, and this
        // constructor does nothing else.
        super("ed23560411", R.string.playlist_name_ed23560411, R.array.playlist_files_ed23560411,
                R.array.playlist_titles_ed23560411, R.array.playlist_descriptions_ed23560411,
                R.array.playlist_track_types_ed23560411);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_ed23560411_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980662_ed23560411_PlaylistManager.getPrefix();
    }

    @Override
    protected String extraPrefix() {
        // This is a fixed string, unlike managerPrefix, which comes from the playlist manager.
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_ed23560411_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_ed23560411_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_ed23560411_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_ed23560411_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_ed23560411_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_ed23560411_TrackInfoErrorTask(this);
    }

    /**
     * Static, package-level bridges that the helper classes call with the activity they hold. Each
     * one forwards to a single inherited method and adds nothing.
     */
    static void handleDownloadResult(Audioplayer_1586980662_ed23560411 activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_ed23560411 activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_ed23560411 activity) {
        activity.setTrackInfo(INFO_LABELS, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackLocation);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_ed23560411 activity) {
        activity.showSelectedTrack();
    }
}
