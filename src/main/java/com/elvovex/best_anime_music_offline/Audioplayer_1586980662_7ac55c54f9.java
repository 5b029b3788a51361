/*
 * Binds the shared player screen to its own playlist manager service. The constructor gives the
 * base class this playlist's id and resource arrays. The overrides route loading, the current
 * playlist and the download and track-info callbacks to that manager and to this screen's helper
 * classes. The helpers write trackTitle through trackUrl and then call the static forwarding
 * methods at the end, which hand the six values with INFO_LABELS to setTrackInfo. The extra prefix
 * is the same string the Guitar Covers screen returns, while the manager prefix comes from this
 * screen's own manager.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Orchestral" screen, on Audioplayer_1586980662_7ac55c54f9_PlaylistManager.
 */
public class Audioplayer_1586980662_7ac55c54f9 extends PlayerScreenActivity {
    /** Title first and URL last, as on the other screens, though its TrackInfoCallback sets trackUrl first. */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_album, R.string.info_artist,
            R.string.info_year, R.string.info_duration, R.string.info_url};

    /** The message of the last failed or cancelled download. */
    String failedDownloadUrl;
    /** The info fields shown in dialog 2. */
    String trackTitle;
    /**
     * With trackTitle these six fields go to setTrackInfo in the order title, album, artist, year,
     * duration, url, matching INFO_LABELS position by position.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackDuration;
    String trackUrl;
    /** Set once dialog 2 has been filled. */
    boolean showingTrackInfo;

    public Audioplayer_1586980662_7ac55c54f9() {
        super("7ac55c54f9", R.string.playlist_name_7ac55c54f9, R.array.playlist_files_7ac55c54f9,
                R.array.playlist_titles_7ac55c54f9, R.array.playlist_descriptions_7ac55c54f9,
                R.array.playlist_track_types_7ac55c54f9);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_7ac55c54f9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980662_7ac55c54f9_PlaylistManager.getIntentPrefix();
    }

    @Override
    protected String extraPrefix() {
        return "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_7ac55c54f9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_7ac55c54f9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new Audioplayer_1586980662_7ac55c54f9_DownloadListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1586980662_7ac55c54f9_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1586980662_7ac55c54f9_ItemInfoTask(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new Audioplayer_1586980662_7ac55c54f9_TrackInfoErrorTask(this);
    }

    static void handleDownloadResult(Audioplayer_1586980662_7ac55c54f9 activity, AudioItem item, DownloadResult result) {
        // The item is the one the listener was created with, passed through unchanged.
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(Audioplayer_1586980662_7ac55c54f9 activity) {
        // Both helpers call this right after removing the reading dialog and before touching the
        // track fields.
        activity.cancelTrackInfoTimeout();
    }

    static void applyTrackItem(Audioplayer_1586980662_7ac55c54f9 activity) {
        activity.setTrackInfo(INFO_LABELS, activity.trackTitle, activity.trackAlbum, activity.trackArtist,
                activity.trackYear, activity.trackDuration, activity.trackUrl);
    }

    static void prepareTrackDisplay(Audioplayer_1586980662_7ac55c54f9 activity) {
        activity.showSelectedTrack();
    }
}
