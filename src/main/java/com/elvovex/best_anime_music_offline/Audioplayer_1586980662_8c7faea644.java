/*
 * Configures one PlayerScreenActivity screen. The constructor hands the base class this playlist's
 * id and its string-array resources, and the overrides plug in the
 * Audioplayer_1586980662_8c7faea644_PlaylistManager calls and the per-item helper objects. Those
 * helpers (download listener, track-info callback, no-info fallback and error task) write the info
 * fields and downloadErrorTag directly. They then call the static bridges at the bottom, which
 * forward to inherited methods. The info fields must be set before applyTrackItem, which passes
 * them to setTrackInfo in INFO_LABELS order.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Character Songs" screen, on Audioplayer_1586980662_8c7faea644_PlaylistManager.
 */
public class Audioplayer_1586980662_8c7faea644 extends PlayerScreenActivity {
    /**
     * Labels for the six values that applyTrackItem passes to setTrackInfo, in the same order:
     * title, artist, album, year, comment, description. Reordering one list without the other puts
     * the wrong label on a value.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_comment, R.string.info_description};

    /** The message of the last failed or cancelled download. */
    String downloadErrorTag;
    /** The info fields shown in dialog 2. */
    String infoTitle;
    /**
     * Artist, album and year come from TrackInfo when the callback gets one, and are blank
     * otherwise. Comment is always blank, and title and description come from the AudioItem.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** Set once dialog 2 has been filled. */
    boolean trackInfoReady;

    /**
     * Passes the playlist id, its name string and the files, titles, descriptions and track-types
     * arrays for this screen to PlayerScreenActivity.
     */
    public Audioplayer_1586980662_8c7faea644() {
        super("8c7faea644", R.string.playlist_name_8c7faea644, R.array.playlist_files_8c7faea644,
                R.array.playlist_titles_8c7faea644, R.array.playlist_descriptions_8c7faea644,
                R.array.playlist_track_types_8c7faea644);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // Delegates to the manager's static factory, with this activity as Context.
        return Audioplayer_1586980662_8c7faea644_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980662_8c7faea644_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.exampledev.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_8c7faea644_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_8c7faea644_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory returns a new helper bound to this activity and, where given, to the item. The
     * helpers write this activity's fields and call the static methods below.
     */
    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_8c7faea644_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_8c7faea644_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_8c7faea644_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_8c7faea644_TrackInfoErrorTask(this);
    }

    /**
     * Static bridges used by the helper classes. Each takes the activity explicitly and forwards
     * to one inherited method.
     */
    static void handleDownloadResult(Audioplayer_1586980662_8c7faea644 activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    /**
     * Both track-info paths call this right after the reading dialog is removed and before any
     * field is filled.
     */
    static void clearTrackState(Audioplayer_1586980662_8c7faea644 activity) {
        activity.cancelTrackInfoTimeout();
    }

    /**
     * Reads the six info fields at call time, so they must already hold the current item's values.
     */
    static void applyTrackItem(Audioplayer_1586980662_8c7faea644 activity) {
        activity.setTrackInfo(INFO_LABELS, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    /**
     * The fallback task calls this before filling the fields; the callback calls it after.
     */
    static void prepareTrackDisplay(Audioplayer_1586980662_8c7faea644 activity) {
        activity.showSelectedTrack();
    }
}
