/*
 * A playlist player screen that supplies one playlist's resources and its static playlist manager
 * to PlayerScreenActivity. The base class obtains per-item helpers from the factory methods: a
 * download listener, a track info callback, a fallback task for items without fetched metadata,
 * and an error task. These helpers fill the track fields and call back through the static helpers,
 * which forward to base-class methods. Every track field must be set before applyTrackItem, which
 * passes their current values to setTrackInfo.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Classics" screen, on Audioplayer_1586980662_d1c09e72af_PlaylistManager.
 */
public class Audioplayer_1586980662_d1c09e72af extends PlayerScreenActivity {
    /**
     * Labels for the six track values, matched by position to the argument order in
     * applyTrackItem; a change to one list must be made to the other.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_file};

    /** The message of the last failed or cancelled download. */
    String downloadMessage;
    /** The info fields shown in dialog 2. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    /** Set once dialog 2 has been filled. */
    boolean trackInfoPending;

    public Audioplayer_1586980662_d1c09e72af() {
        // Gives the base class this playlist's id string and the resource ids for its name, files,
        // titles, descriptions and track types.
        super("d1c09e72af", R.string.playlist_name_d1c09e72af, R.array.playlist_files_d1c09e72af,
                R.array.playlist_titles_d1c09e72af, R.array.playlist_descriptions_d1c09e72af,
                R.array.playlist_track_types_d1c09e72af);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Load intents are built by the static manager paired with this screen.
        return Audioplayer_1586980662_d1c09e72af_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        // The action prefix comes from the manager class, while the extras prefix below is a
        // constant string held here.
        return Audioplayer_1586980662_d1c09e72af_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is stored and read only through static manager methods, not in this
        // activity instance.
        return Audioplayer_1586980662_d1c09e72af_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_d1c09e72af_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        // A new listener per download keeps each result tied to its own item.
        return new Audioplayer_1586980662_d1c09e72af_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_d1c09e72af_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        // For items with no metadata to fetch, the task builds the dialog from the item alone.
        return new Audioplayer_1586980662_d1c09e72af_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_d1c09e72af_TrackInfoErrorTask(this);
    }

    static void handleDownloadResult(Audioplayer_1586980662_d1c09e72af activity, AudioItem item, DownloadResult result) {
        // Static bridge for the download listener; playback of the finished item happens in the
        // base class.
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_d1c09e72af activity) {
        // Called first on both info paths so the lookup timeout is cancelled before the dialog is
        // filled.
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_d1c09e72af activity) {
        // Reads the fields at call time, so a field left null is passed on as null.
        activity.setTrackInfo(INFO_LABELS, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackFile);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_d1c09e72af activity) {
        activity.showSelectedTrack();
    }
}
