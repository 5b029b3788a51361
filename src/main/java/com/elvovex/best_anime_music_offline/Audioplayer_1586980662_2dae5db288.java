/*
 * Player screen for the 2dae5db288 playlist, wired to PlaylistManager: the overrides supply its
 * load intent, action prefix and current playlist, and give the base class a download listener, a
 * track-info callback and two Runnables, each holding this activity. Those helpers write the info*
 * fields and downloadPath directly, then call the static methods here, which forward to inherited
 * methods. applyTrackItem pushes the six info* fields into setTrackInfo.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Calm Themes" screen, on PlaylistManager.
 */
public class Audioplayer_1586980662_2dae5db288 extends PlayerScreenActivity {
    /**
     * These pair by position with the arguments in applyTrackItem. Album comes before artist here,
     * matching infoAlbum before infoArtist, and the last label, info_path, shows infoPath.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_album, R.string.info_artist,
            R.string.info_genre, R.string.info_comment, R.string.info_path};

    /** The message of the last failed or cancelled download. */
    String downloadPath;
    /** The info fields shown in dialog 2. */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Set once dialog 2 has been filled. */
    boolean infoDialogShown;

    public Audioplayer_1586980662_2dae5db288() {
        super("2dae5db288", R.string.playlist_name_2dae5db288, R.array.playlist_files_2dae5db288,
                R.array.playlist_titles_2dae5db288, R.array.playlist_descriptions_2dae5db288,
                R.array.playlist_track_types_2dae5db288);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return PlaylistManager.getPrefix();
    }

    @Override
    protected String extraPrefix() {
        // The prefix is a literal rather than a value read from PlaylistManager, so it does not
        // follow changes to the manager.
        return "com.example.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_2dae5db288_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_2dae5db288_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_2dae5db288_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_2dae5db288_TrackInfoErrorTask(this);
    }

    static void handleDownloadResult(Audioplayer_1586980662_2dae5db288 activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_2dae5db288 activity) {
        activity.cancelTrackInfoTimeout();
    }

    /**
     * The fields are read as they stand, so callers set all six first. The helpers blank unused
     * ones with empty strings rather than leaving earlier values.
     */
    static void applyTrackItem(Audioplayer_1586980662_2dae5db288 activity) {
        activity.setTrackInfo(INFO_LABELS, activity.infoTitle, activity.infoAlbum, activity.infoArtist,
                activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_2dae5db288 activity) {
        activity.showSelectedTrack();
    }
}
