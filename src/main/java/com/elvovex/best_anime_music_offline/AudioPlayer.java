/*
 * Binds the generic player screen to one playlist. The constructor passes the playlist's id and
 * resource arrays, and the overrides send loading, playlist access and the prefixes to
 * Audioplayer_1586980646_c7a3cb043b_PlaylistManager. Download, track-info and error callbacks are
 * separate classes that write this screen's fields and call the static helpers below to act on it.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Openings" screen, on Audioplayer_1586980646_c7a3cb043b_PlaylistManager.
 */
public class AudioPlayer extends PlayerScreenActivity {

    /**
     * What a player can do beyond play, pause and stop.
     */
    public enum Feature {
        SEEK_TO
    }

    /**
     * Labels in the order of the six values applyTrackItem passes: name, title, artist, album,
     * comment (trackExtra), path.
     */
    private static final int[] INFO_LABELS = {R.string.info_name, R.string.info_title, R.string.info_artist,
            R.string.info_album, R.string.info_comment, R.string.info_path};

    /** The message of the last failed or cancelled download. */
    String failedUrl;
    /** The info fields shown in dialog 2. */
    String itemName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackExtra;
    String itemPath;
    /** Set once dialog 2 has been filled. */
    boolean trackReady;

    public AudioPlayer() {
        super("c7a3cb043b", R.string.playlist_name_c7a3cb043b, R.array.playlist_files_c7a3cb043b,
                R.array.playlist_titles_c7a3cb043b, R.array.playlist_descriptions_c7a3cb043b,
                R.array.playlist_track_types_c7a3cb043b);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980646_c7a3cb043b_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980646_c7a3cb043b_PlaylistManager.getPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.example.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980646_c7a3cb043b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980646_c7a3cb043b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new AudioPlayerDownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new AudioPlayerTrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new AudioPlayerItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new AudioPlayerTrackInfoErrorTask(this);
    }

    /**
     * Called by AudioPlayerDownloadListener with every download result.
     */
    static void handleDownloadResult(AudioPlayer player, AudioItem item, DownloadResult result) {
        player.playDownloaded(item, result);
    }

    static void clearTrackState(AudioPlayer player) {
        player.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(AudioPlayer player) {
        // Reads the fields the callbacks have just set, so they must be assigned before this runs.
        player.setTrackInfo(INFO_LABELS, player.itemName, player.trackTitle, player.trackArtist, player.trackAlbum,
                player.trackExtra, player.itemPath);
    }

    static void prepareTrackDisplay(AudioPlayer player) {
        player.showSelectedTrack();
    }
}
