/*
 * Binds the shared player screen to one playlist and its manager. The constructor passes the
 * playlist id and resource arrays, and each overridden hook either forwards to the manager's
 * static methods or builds one of the four helper objects for an item. Those helpers hold this
 * activity and call back through the static bridge methods below, which reach the package-private
 * steps of PlayerScreenActivity. The helpers write the info fields before they call
 * applyTrackItem, which reads all six at once, so any assignment placed after that call would not
 * show in the dialog.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Endings" screen, on Audioplayer_1586980662_326303b3a9_PlaylistManager.
 */
public class PlayerActivity extends PlayerScreenActivity {
    /**
     * Labels in display order, matched by index to the six values applyTrackItem passes.
     * setTrackInfo reads labels[i] for each value, so adding a value without a label here would
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_url};

    /** The message of the last failed or cancelled download. */
    String downloadErrorMessage;
    /** The info fields shown in dialog 2. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /** Set once dialog 2 has been filled. */
    boolean infoDialogPending;

    public PlayerActivity() {
        super("326303b3a9", R.string.playlist_name_326303b3a9, R.array.playlist_files_326303b3a9,
                R.array.playlist_titles_326303b3a9, R.array.playlist_descriptions_326303b3a9,
                R.array.playlist_track_types_326303b3a9);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_326303b3a9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980662_326303b3a9_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected String extraPrefix() {
        // Extra names are formed by appending keys such as FILES_RES_ID to this string, so it must
        // end with the dot.
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_326303b3a9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_326303b3a9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new PlayerActivityDownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new PlayerActivityTrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new PlayerActivityItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new PlayerActivityTrackInfoErrorTask(this);
    }

    static void handleDownloadResult(PlayerActivity activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(PlayerActivity activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(PlayerActivity activity) {
        activity.setTrackInfo(INFO_LABELS, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    static void prepareTrackDisplay(PlayerActivity activity) {
        activity.showSelectedTrack();
    }
}
