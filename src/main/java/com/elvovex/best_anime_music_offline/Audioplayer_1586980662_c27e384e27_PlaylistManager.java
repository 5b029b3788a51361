/*
 * Runs playlist loading, expanding and saving as background work, driven by intent actions, and
 * reports each outcome to the activity as a local broadcast. Each step records a PlaylistStatus
 * both in a volatile field and in a private shared preferences file, so the static helpers can
 * read progress from any context. A loaded or expanded playlist goes into a static field and is
 * passed to AudioService. A cancel intent is handled on the main thread in onStartCommand before
 * it is queued. It marks the service, loader and expander as cancelled, so the branch still
 * running on the worker reports a cancelled status instead of a result.
 */
package com.elvovex.best_anime_music_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread in
 * onHandleIntent, while onStartCommand runs on the main thread.
 */
public class Audioplayer_1586980662_c27e384e27_PlaylistManager extends IntentService {

    // Intent actions
    public static final String ACTION_LOAD = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without being cancelled but produced no playlist; EXTRA_STATUS
     * then tells why, for example NOT_FOUND, STALE or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the sender had a
     * non-null value for them.
     */
    public static final String BROADCAST_ERROR = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager.broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long extra; when absent the load uses one day, and a value of zero or less disables the
     * staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Preference file
    private static final String SHARED_PREFERENCE = "com.appmaker.best_anime_music_offline.Audioplayer_1586980662_c27e384e27.PlaylistManager";

    // Preference keys
    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster; // local broadcaster
    /**
     * Written by a cancel intent on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled; // signals the service and its objects have been cancelled
    /**
     * broadcastError and the not-loaded broadcast read this field for EXTRA_STATUS, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // status of the background task
    /**
     * Replaced by each load and by each save, so cancel and onDestroy act on whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;                 // loads and saves the playlist
    private volatile Playlist.PlaylistExpander expander;             // expands the playlist with additional tracks
    /**
     * Static, so it outlives a single service instance; it is written after a successful load or
     * expansion and through setPlaylist.
     */
    private static Playlist playlist;                                // current playlist, shared through static accessors


    public Audioplayer_1586980662_c27e384e27_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audioplayer_1586980662_c27e384e27_PlaylistManager");
    }


    // The play list is kept in a static variable
    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        Audioplayer_1586980662_c27e384e27_PlaylistManager.playlist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Create a local broadcaster for status messages to the activity
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling cancel here lets it take effect while a long load or expansion is still
        // running, instead of waiting behind it in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // The loader is cancelled by assigning its state directly, while the expander has
                // a cancel method.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping the service leads to onDestroy. The cancel intent is still passed to
                // super below, so it is also queued, and its onHandleIntent branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default maximum age is one day
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING; when it is null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // If loading was cancelled send a message to the activity that it wasn't loaded
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else  {
                    // If the playlist is null, tell the activity that it wasn't loaded
                    if (playlist == null) {
                        final Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra(EXTRA_STATUS, status.name());
                        myIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(myIntent);
                    } else {
                        // Send a message to the activity that it was loaded
                        final Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // On success the status stays FRESH, as set by loadPlaylist; AudioService
                        // is told before the static field is replaced and the broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                        Audioplayer_1586980662_c27e384e27_PlaylistManager.playlist = playlist;
                        myIntent.putExtra(EXTRA_FILENAME, filename);
                        myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(myIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist, so a load must have succeeded, or
                // setPlaylist been called, beforehand.
                Playlist playlist = getPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlist_id = playlist.id;

                // All four ids must be supplied, because 0, the default, is not a valid resource
                // id for getStringArray.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag to be true and a non-empty filename; a missing (null)
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean save_new_tracks = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the audio collection
                playlist = expandPlaylist(playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id);
                // A cancel from before the expansion has been reported by expandPlaylist.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    return;
                }

                // If the expansion was cancelled send an error reply to the activity
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                    // Send an error reply to the activity if the playlist was not expanded
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        // When a save follows, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service with the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // Send a reply to the activity with the new playlist
                        final Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1586980662_c27e384e27_PlaylistManager.playlist = playlist;
                        myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(myIntent);

                        // Save the new playlist if requested to save it after expanding
                        if (save_new_tracks) savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; a null playlist or filename makes savePlaylist report
                // ERROR_SAVING and broadcast an error.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled. Only a loader that is still pending or running is
        // stopped.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, a pending or running expander is cancelled even while a save is in
        // progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }


    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance and report whatever status was last committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
     * the file is fresh enough; otherwise the return is null and the status explains why.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so age is measured from the start of the load.
                long time_now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, time_now 1,000,000 and timestamp 900,000 give an age of
                    // 100,000, which is within the one-day default and counts as fresh; a
                    // timestamp later than time_now gives a negative age, which counts as stale
                    // unless the check is disabled.
                    long age_milliseconds = time_now - loader.timestamp;
                    // A maximum age of zero or less disables the staleness check
                    if (max_age_millisecs <= 0 || age_milliseconds >= 0 && age_milliseconds <= max_age_millisecs) {
                        // If read throws an IOException, FRESH is never set and the status becomes
                        // ERROR_LOADING.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to produce NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int files_res_id, int titles_res_id, int descriptions_res_id, int track_types_res_id) {

        Playlist playlist2;
        // A cancel seen before the expander exists is reported here, with the playlist id, and
        // null is returned.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }

        Resources resources;
        if (playlist != null && (resources = getResources()) != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
            // Each resource id is read as a string array, and the four arrays are passed to
            // addTracks in the order files, titles, descriptions, track types.
            String[] search_terms = resources.getStringArray(files_res_id);
            String[] site_names = resources.getStringArray(titles_res_id);
            String[] site_urls = resources.getStringArray(descriptions_res_id);
            String[] acceptable_files = resources.getStringArray(track_types_res_id);

            // Transfer the older lists of the playlist
            expander.tracks = playlist.tracks;
            expander.trackFiles = playlist.trackFiles;
            expander.currentIndex = playlist.currentIndex;
            expander.trackTypes = playlist.trackTypes;

            // build produces the playlist that the caller stores in place of the old one.
            playlist2 = expander.addTracks(search_terms, site_names, site_urls, acceptable_files).build();

        } else {
            playlist2 = null;
        }

        return playlist2;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf needs the stored text to be a
     * PlaylistStatus name, which saveStatus ensures by writing status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * The field is set first, then the preference, so the broadcasts and the static readers both
     * see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }


    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, so onDestroy's pending or running check applies to this
        // saver.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            // SAVED and the saved broadcast follow only if save returns without an IOException;
            // otherwise the status becomes ERROR_SAVING and an error is broadcast.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    public static String getPrefix() {
        // The preference file name followed by a dot.
        return SHARED_PREFERENCE + ".";
    }


    private void broadcastPlaylistSaved(String filename) {
        final Intent myIntent = new Intent();
        myIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * The null checks leave out the extras the caller has no value for, so receivers must allow
     * for either extra being absent.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent myIntent = new Intent();
        myIntent.setAction(BROADCAST_ERROR);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) myIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(myIntent);
    }


    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly and carries ACTION_LOAD, so starting it queues a
        // load in this service.
        final Intent myIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586980662_c27e384e27_PlaylistManager.class);
        myIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero disables the staleness check
        myIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return myIntent;
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        // Persist the status in shared preferences so it can be queried statically
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously on the worker thread, so a later getStatus call from
                // any context sees the new value; its boolean result is not checked.
                editor.putString(preference, status.name());

                // Save value
                editor.commit();
            }
        }
    }

}
