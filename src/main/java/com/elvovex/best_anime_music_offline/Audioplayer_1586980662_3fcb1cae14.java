/*
 * Binds the shared player screen to one playlist manager service. The constructor hands the base
 * class this playlist's id and the resource arrays for its name, files, titles, descriptions and
 * track types. Each override routes a base-class request either to the manager or to a new helper
 * made for one item. The helpers write the tag fields and then call the static methods at the end,
 * which forward to base-class methods; applyTrackItem reads all six tag fields, so they must be
 * set before it runs.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Guitar Covers" screen, on Audioplayer_1586980662_3fcb1cae14_PlaylistManager.
 */
public class Audioplayer_1586980662_3fcb1cae14 extends PlayerScreenActivity {
    /**
     * Labels pair by position with the six values applyTrackItem passes (title, artist, album,
     * genre, comment, file name), so reordering either list mislabels a field.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_file_name};

    /** The message of the last failed or cancelled download. */
    String lastErrorMessage;
    /** The info fields shown in dialog 2. */
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagGenre;
    String tagComment;
    String tagFileName;
    /** Set once dialog 2 has been filled. */
    boolean tagDialogPending;

    public Audioplayer_1586980662_3fcb1cae14() {
        super("3fcb1cae14", R.string.playlist_name_3fcb1cae14, R.array.playlist_files_3fcb1cae14,
                R.array.playlist_titles_3fcb1cae14, R.array.playlist_descriptions_3fcb1cae14,
                R.array.playlist_track_types_3fcb1cae14);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_3fcb1cae14_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        // Every action and broadcast name of the manager is this prefix plus a suffix such as
        // action.LOAD or broadcast.ERROR.
        return Audioplayer_1586980662_3fcb1cae14_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String extraPrefix() {
        // Matches the key prefix the manager puts on its intent extras, so FILENAME, STATUS or
        // PLAYLIST_ID can be read as this prefix plus the key.
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_3fcb1cae14_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_3fcb1cae14_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_3fcb1cae14_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_3fcb1cae14_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_3fcb1cae14_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_3fcb1cae14_TrackInfoErrorTask(this);
    }

    static void handleDownloadResult(Audioplayer_1586980662_3fcb1cae14 activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_3fcb1cae14 activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_3fcb1cae14 activity) {
        activity.setTrackInfo(INFO_LABELS, activity.tagTitle, activity.tagArtist, activity.tagAlbum,
                activity.tagGenre, activity.tagComment, activity.tagFileName);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_3fcb1cae14 activity) {
        activity.showSelectedTrack();
    }
}
