/*
 * Configures the Movie Themes screen on PlayerScreenActivity, wired to AudioplayerPlaylistManager
 * for load intents, the action prefix and the shared current playlist. Its helper classes write
 * the selectedTrack fields and failedDownloadId directly, then call the package-private instance
 * methods at the bottom, which forward to inherited methods. Compared with the
 * Audioplayer_1586980662_8c7faea644 screen, the fourth and sixth info slots hold the genre and the
 * item path instead of the year and description.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Movie Themes" screen, on AudioplayerPlaylistManager.
 */
public class Audioplayer_1586980662_95a2199d47 extends PlayerScreenActivity {
    /**
     * The order must match the arguments of updateSelectedTrack: selectedTrackDetails gets the
     * genre label and selectedTrackPath gets the path label.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_path};

    /** The message of the last failed or cancelled download. */
    String failedDownloadId;
    /** The info fields shown in dialog 2. */
    String selectedTrackTitle;
    /**
     * Artist, album and details (the genre) come from TrackInfo when it is present and are blank
     * otherwise. Comment is always blank, and path comes from the AudioItem.
     */
    String selectedTrackArtist;
    String selectedTrackAlbum;
    String selectedTrackDetails;
    String selectedTrackComment;
    String selectedTrackPath;
    /** Set once dialog 2 has been filled. */
    boolean trackSelected;

    public Audioplayer_1586980662_95a2199d47() {
        super("95a2199d47", R.string.playlist_name_95a2199d47, R.array.playlist_files_95a2199d47,
                R.array.playlist_titles_95a2199d47, R.array.playlist_descriptions_95a2199d47,
                R.array.playlist_track_types_95a2199d47);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.loadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_95a2199d47_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_95a2199d47_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_95a2199d47_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_95a2199d47_TrackInfoErrorTask(this);
    }

    /**
     * Forwarders used by the helper classes. Helpers call them on their activity reference.
     */
    void onTrackDownloaded(AudioItem item, DownloadResult result) {
        playDownloaded(item, result);
    }

    void cancelTrackInfoRequest() {
        cancelTrackInfoTimeout();
    }

    /**
     * Reads the fields at call time, so every selectedTrack field must be set first.
     */
    void updateSelectedTrack() {
        setTrackInfo(INFO_LABELS, selectedTrackTitle, selectedTrackArtist, selectedTrackAlbum, selectedTrackDetails,
                selectedTrackComment, selectedTrackPath);
    }

    /**
     * The fallback task calls this before filling the fields; the callback calls it after setting
     * trackSelected.
     */
    void refreshTrackList() {
        showSelectedTrack();
    }
}
