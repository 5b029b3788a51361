/*
 * A playlist player screen that connects one playlist's resources and its static playlist manager
 * to PlayerScreenActivity. The base class gets per-item helpers through the factory methods: a
 * download listener, a track info callback, a fallback task for items without fetched metadata,
 * and an error task. These helpers fill the info fields and call back through the static helpers,
 * which forward to base-class methods. All six info fields need their values before applyTrackItem
 * runs, because it reads them at that moment.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Instrumentals" screen, on Audioplayer_1586980662_ea4206b5cd_PlaylistManager.
 */
public class Audioplayer_1586980662_ea4206b5cd extends PlayerScreenActivity {
    /**
     * Labels for the six info values, matched by position to the argument order in applyTrackItem,
     * so genre and description stay fourth and sixth in both lists.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_description};

    /** The message of the last failed or cancelled download. */
    String downloadMessage;
    /** The info fields shown in dialog 2. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set once dialog 2 has been filled. */
    boolean trackInfoShown;

    public Audioplayer_1586980662_ea4206b5cd() {
        // Gives the base class this playlist's id string and the resource ids for its name, files,
        // titles, descriptions and track types.
        super("ea4206b5cd", R.string.playlist_name_ea4206b5cd, R.array.playlist_files_ea4206b5cd,
                R.array.playlist_titles_ea4206b5cd, R.array.playlist_descriptions_ea4206b5cd,
                R.array.playlist_track_types_ea4206b5cd);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Load intents are built by the static manager paired with this screen.
        return Audioplayer_1586980662_ea4206b5cd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        // The prefix comes from the manager class, while the extras prefix below is a constant
        // string held in this class.
        return Audioplayer_1586980662_ea4206b5cd_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.example.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Playlist state passes only through static manager methods, not through this activity
        // instance.
        return Audioplayer_1586980662_ea4206b5cd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_ea4206b5cd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        // One listener per download, so each result reaches the screen with its own item.
        return new Audioplayer_1586980662_ea4206b5cd_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_ea4206b5cd_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        // For items with no metadata to fetch, the task builds the dialog from the item alone.
        return new Audioplayer_1586980662_ea4206b5cd_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_ea4206b5cd_TrackInfoErrorTask(this);
    }

    static void handleDownloadResult(Audioplayer_1586980662_ea4206b5cd activity, AudioItem item, DownloadResult result) {
        // Static bridge for the download listener that plays the finished item through the base
        // class.
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_ea4206b5cd activity) {
        // Both info paths call this first, cancelling the lookup timeout before the dialog is
        // built.
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_ea4206b5cd activity) {
        // Values are read at call time; a field left null is passed on as null.
        activity.setTrackInfo(INFO_LABELS, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_ea4206b5cd activity) {
        activity.showSelectedTrack();
    }
}
