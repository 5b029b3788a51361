/*
 * Player screen for the 39524b26d5 playlist on Audioplayer_1586980662_39524b26d5_PlaylistManager.
 * The constructor gives the base class this playlist's key and resource ids, and the overrides
 * return the manager's load intent, prefix and playlist, plus per-item helpers built on this
 * activity. Those helpers write the info* fields and lastDownloadError directly, then call the
 * static methods below. These forward to the inherited playDownloaded, cancelTrackInfoTimeout,
 * setTrackInfo and showSelectedTrack.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Piano Covers" screen, on Audioplayer_1586980662_39524b26d5_PlaylistManager.
 */
public class Audioplayer_1586980662_39524b26d5 extends PlayerScreenActivity {
    /**
     * Six labels matched by position to the values in applyTrackItem. info_name shows the item's
     * own title in infoItemTitle, while info_title shows the tag title in infoTitle.
     */
    private static final int[] INFO_LABELS = {R.string.info_name, R.string.info_title, R.string.info_artist,
            R.string.info_album, R.string.info_comment, R.string.info_path};

    /** The message of the last failed or cancelled download. */
    String lastDownloadError;
    /** The info fields shown in dialog 2. */
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoItemPath;
    /** Set once dialog 2 has been filled. */
    boolean showingTrackInfo;

    public Audioplayer_1586980662_39524b26d5() {
        super("39524b26d5", R.string.playlist_name_39524b26d5, R.array.playlist_files_39524b26d5,
                R.array.playlist_titles_39524b26d5, R.array.playlist_descriptions_39524b26d5,
                R.array.playlist_track_types_39524b26d5);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_39524b26d5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980662_39524b26d5_PlaylistManager.getPrefix();
    }

    @Override
    protected String extraPrefix() {
        // The prefix is a literal rather than a manager constant, so it stays fixed if the
        // manager's extras change.
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_39524b26d5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_39524b26d5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_39524b26d5_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_39524b26d5_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_39524b26d5_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_39524b26d5_TrackInfoErrorTask(this);
    }

    static void handleDownloadResult(Audioplayer_1586980662_39524b26d5 activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_39524b26d5 activity) {
        activity.cancelTrackInfoTimeout();
    }

    /**
     * All six fields are read at call time. The helpers that call this fill every one first, using
     * empty strings for missing values.
     */
    static void applyTrackItem(Audioplayer_1586980662_39524b26d5 activity) {
        activity.setTrackInfo(INFO_LABELS, activity.infoItemTitle, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoComment, activity.infoItemPath);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_39524b26d5 activity) {
        activity.showSelectedTrack();
    }
}
