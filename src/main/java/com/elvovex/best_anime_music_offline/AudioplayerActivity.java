/*
 * Binds the shared player screen to one playlist and one manager: the constructor passes the
 * playlist key and resource ids to PlayerScreenActivity, and each override returns an
 * Audioplayer_1586980662_410ee58956_PlaylistManager value or a helper built on this activity and
 * an item. The methods below forward to the inherited playDownloaded, cancelTrackInfoTimeout,
 * setTrackInfo and showSelectedTrack. Two field sets exist: info* is read by showTrackInfoDialog
 * and track* by applyTrackItem, so a set must be filled before the method that reads it is called.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Intent;

/**
 * The "Battle Themes" screen, on Audioplayer_1586980662_410ee58956_PlaylistManager. It works through
 * DownloadResultListener, TrackInfoCallback, ShowTrackInfoRunnable and TrackInfoErrorRunnable;
 * ItemDownloadListener, ItemTrackInfoListener, ItemInfoTask and TrackInfoErrorTask do the same on
 * the statics below and the track* fields.
 */
public class AudioplayerActivity extends PlayerScreenActivity {
    /**
     * These labels pair by position with the six info* values in showTrackInfoDialog. Index 4,
     * info_comment, labels infoComment, so reordering either side mislabels a field.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_comment, R.string.info_description};
    /**
     * These use the same positional pairing for applyTrackItem and differ only at index 4, where
     * info_genre labels trackGenre.
     */
    private static final int[] TRACK_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_genre, R.string.info_description};

    /** The message of the last failed or cancelled download. */
    String failedUri;
    /** The info fields shown in dialog 2. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** Set once dialog 2 has been filled. */
    boolean infoShown;

    /** The same, kept by the ItemDownloadListener set. */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackDescription;
    boolean trackInfoLoaded;

    /**
     * The suffix 410ee58956 ties the key to every resource id, so all six must name the same
     * playlist.
     */
    public AudioplayerActivity() {
        super("410ee58956", R.string.playlist_name_410ee58956, R.array.playlist_files_410ee58956,
                R.array.playlist_titles_410ee58956, R.array.playlist_descriptions_410ee58956,
                R.array.playlist_track_types_410ee58956);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586980662_410ee58956_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1586980662_410ee58956_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String extraPrefix() {
        return Audioplayer_1586980662_410ee58956_PlaylistManager.EXTRA_PREFIX;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1586980662_410ee58956_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586980662_410ee58956_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Downloads.DownloadListener downloadListener(AudioItem item) {
        return new DownloadResultListener(this, item);
    }

    @Override
    protected DialogCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable noTrackInfo(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * This is the instance twin of handleDownloadResult; both end in playDownloaded with the same
     * item and result.
     */
    void processDownloadResult(AudioItem item, DownloadResult result) {
        playDownloaded(item, result);
    }

    void removeTimeout() {
        cancelTrackInfoTimeout();
    }

    /**
     * The info* fields are read at call time, so they must be set first; any field never written
     * reaches setTrackInfo as null.
     */
    void showTrackInfoDialog() {
        setTrackInfo(INFO_LABELS, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    void displayImage() {
        showSelectedTrack();
    }

    /**
     * These static forms take the activity as a parameter and otherwise match the instance methods
     * above, each doing one forwarding call.
     */
    static void handleDownloadResult(AudioplayerActivity activity, AudioItem item, DownloadResult result) {
        activity.playDownloaded(item, result);
    }

    static void clearTrackState(AudioplayerActivity activity) {
        activity.cancelTrackInfoTimeout();
    }

    /**
     * Unlike showTrackInfoDialog, this reads the track* set, which is why it uses TRACK_LABELS.
     */
    static void applyTrackItem(AudioplayerActivity activity) {
        activity.setTrackInfo(TRACK_LABELS, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackYear, activity.trackGenre, activity.trackDescription);
    }

    static void prepareTrackDisplay(AudioplayerActivity activity) {
        activity.showSelectedTrack();
    }
}
