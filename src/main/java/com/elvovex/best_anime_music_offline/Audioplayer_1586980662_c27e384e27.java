/*
 * A playlist player screen that connects one playlist's resources and its static playlist manager
 * to PlayerScreenActivity. The base class gets per-item helpers from the factory methods: a
 * download listener, a track info callback, a fallback task for items without fetched metadata,
 * and an error task. The helpers fill the details fields and call back through the static helpers,
 * which forward to base-class methods. All six details fields must be assigned before
 * applyTrackItem, which reads them as they stand at that moment.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Upbeat Themes" screen, on Audioplayer_1586980662_c27e384e27_PlaylistManager.
 */
public class Audioplayer_1586980662_c27e384e27 extends PlayerScreenActivity {
    /**
     * Labels for the six details values, matched by position to the argument order in
     * applyTrackItem, so genre and description must stay in the fourth and sixth slots in both
     * lists.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_description};

    /** The message of the last failed or cancelled download. */
    String lastDownloadMessage;
    /** The info fields shown in dialog 2. */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /** Set once dialog 2 has been filled. */
    boolean detailsReady;

    public Audioplayer_1586980662_c27e384e27() {
        // Gives the base class this playlist's id string and the resource ids for its name, files,
        // titles, descriptions and track types.
        super("c27e384e27", R.string.playlist_name_c27e384e27, R.array.playlist_files_c27e384e27,
                R.array.playlist_titles_c27e384e27, R.array.playlist_descriptions_c27e384e27,
                R.array.playlist_track_types_c27e384e27);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Load intents come from the static manager paired with this screen.
        return Audioplayer_1586980662_c27e384e27_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        // The action prefix is taken from the manager, but the extras prefix below is a constant
        // string in this class.
        return Audioplayer_1586980662_c27e384e27_PlaylistManager.getPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.appmaker.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Playlist state is read and written only through static manager methods, not kept in this
        // activity instance.
        return Audioplayer_1586980662_c27e384e27_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_c27e384e27_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        // One listener per download, so each result stays tied to the item it was requested for.
        return new Audioplayer_1586980662_c27e384e27_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_c27e384e27_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        // Used when an item has no metadata to fetch; the task builds the dialog from the item
        // alone.
        return new Audioplayer_1586980662_c27e384e27_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_c27e384e27_TrackInfoErrorTask(this);
    }

    /**
     * Static bridge for the download listener that plays the finished item through the base class.
     */
    static void handleDownloadResult(Audioplayer_1586980662_c27e384e27 activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_c27e384e27 activity) {
        // Both info paths call this first, so the lookup timeout is cancelled before the details
        // dialog is built.
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_c27e384e27 activity) {
        // The values are read at call time, so any field still null is passed on as null.
        activity.setTrackInfo(INFO_LABELS, activity.detailsTitle, activity.detailsArtist, activity.detailsAlbum,
                activity.detailsGenre, activity.detailsComment, activity.detailsDescription);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_c27e384e27 activity) {
        activity.showSelectedTrack();
    }
}
