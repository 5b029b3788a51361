/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. It records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can query progress through the
 * static readStatus helpers. A load reads a saved file through a PlaylistLoader and can reject it
 * as stale by age. An expand builds a new Playlist from four string-array resources plus the
 * playback state of the static loaded playlist, and a save writes that static playlist. Because
 * the static loadedPlaylist hands data between these steps, an expand or a save needs an earlier
 * successful load or a setLoadedPlaylist call. A cancel intent, handled in onStartCommand on the
 * main thread, sets a flag and cancels the current loader or expander.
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
 * An {@link IntentService} subclass for handling load, expand and save of
 * application Playlists asynchronously. The results are broadcast to any
 * listeners using LocalBroadcastManager.
 */
public class PlaylistManager extends IntentService {
    /** Processing status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Manager of broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Loads/saves a Playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** Expands a Playlist from resource arrays. */
    private volatile Playlist.PlaylistExpander expander;

    /** Was intentService cancelled. */
    private volatile boolean cancelled;

    /** Playlist obtained from loading and expanding. */
    private static Playlist loadedPlaylist;

    /**
     * Intent actions that onHandleIntent compares against; each begins with the string returned by
     * getPrefix.
     */
    private static final String ACTION_LOAD =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends; each broadcast also carries
     * CATEGORY_DEFAULT, so a receiver's filter must include that category to match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; unlike the actions, they do not
     * begin with getPrefix.
     */
    private static final String EXTRA_FILENAME =
        "com.example.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.example.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.example.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.example.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.example.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.example.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.example.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.example.best_anime_music_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Preference keys. */
    private static final String PREF = "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager";
    /**
     * Preference key under which setStatus stores the enum constant's name.
     */
    private static final String STATUS = "STATUS";

    public PlaylistManager() {
        // The string passed to the superclass names the IntentService worker thread.
        super("Audioplayer_1586980662_2dae5db288_PlaylistManager");
    }

    /**
     * Creates an Intent that makes this service load a Playlist from the
     * given file.
     *
     * @param context The application context.
     * @param filename The name of the save file from which to load.
     * @return The created Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component intent, so it is delivered to this service whatever the action string
        // is.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero accepts a Playlist of any age.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    /** Loads Playlist from persistence. */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null when the file is missing, the read throws, the loader ends cancelled or
        // failed, or the data is stale; the status set along the way tells these cases apart.
        Playlist playlist = null;

        // Load the Playlist.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before open, so the age is measured from the start of this load against
                // the timestamp the loader reads from the file.
                long loadedTimestamp = System.currentTimeMillis();

                // Start loading the Playlist.
                this.loader.open(this, filename);

                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // If completed, only use if not stale.
                    long ageMillis = loadedTimestamp - this.loader.timestamp;

                    // With the default limit of 86,400,000 ms and a saved timestamp 100,000,000 ms
                    // old, the age exceeds the limit and the result is STALE. A negative age,
                    // meaning a saved timestamp later than now, is also STALE. A limit of 0 skips
                    // the check entirely.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set only after read returns, so an IOException thrown by read
                        // ends in ERROR_LOADING instead.
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is an expected case and is reported as NOT_FOUND with no stack
                // trace; any other IOException becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /** Reads previous status from storage. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value setStatus last committed, which may come from an earlier request or an
        // earlier service instance; it persists until the next setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Prefix of all actions and broadcasts. */
    public static String getPrefix() {
        return "com.example.best_anime_music_offline.Audioplayer_1586980662_2dae5db288.PlaylistManager.";
    }

    /** Sets the loaded Playlist. */
    static void setLoadedPlaylist(final Playlist playlist) {
        // Lets other code supply the playlist that a later expand or save works on, without going
        // through a load.
        PlaylistManager.loadedPlaylist = playlist;
    }

    /** Saves to persistence. */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Stays false when the playlist is null or the filename is null or empty, which sends the
        // request straight to ERROR_SAVING and an error broadcast.
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader's state alone.
            setStatus(PlaylistStatus.SAVING);
            success = true;

            // Save the Playlist.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after save returns without throwing, so receivers see SAVED only
                    // after the write has finished.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Stores status. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcasts sent during this request, and the preference serves the
        // static readers in other components.
        this.status = newStatus;
        putStatus(STATUS, newStatus);
    }

    /** Broadcasts saved PlayList filename. */
    private void broadcastSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Receivers get the filename of the written file, not the playlist.
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set here, before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Puts a string into shared preference storage. */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences setting = getSharedPreferences(PREF, MODE_PRIVATE);

        if (setting != null) {
            SharedPreferences.Editor editor = setting.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the
                // following broadcast goes out; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /** Broadcasts an error with the status, filename and playlist ID. */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so the broadcast carries whatever error status the caller set
        // just before calling this.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /** Whether the stored status is EXPANDING. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // All three checks read the stored preference rather than the field, so they work from any
        // component that has a ContextWrapper.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Whether the stored status is LOADING or EXPANDING. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /** Whether the stored status is SAVING or EXPANDING. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is destroyed; an expander that
        // has not finished is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once, with the status left unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // sets 0, which disables the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
            // The status moves from LOADING to ERROR_LOADING here, with no load attempted.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading returns, so a cancel that arrives during the load discards any
            // playlist read and reports CANCELLED_LOADING.
            if (!this.cancelled && ((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast the loaded Playlist.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService receives the playlist before the static copy is replaced
                        // and before the broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // The broadcast carries only the filename and the id; receivers fetch the
                        // Playlist itself through getLoadedPlaylist.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    // Failed to load any Playlist.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a
                    // loader that failed without an exception leaves it at LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion builds on the playlist from a previous load or setLoadedPlaylist; without
            // one it reports ERROR_EXPANDING with no id.
            final Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlaylist.id;

            // Callers must supply all four resource IDs; a missing extra yields 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the save. A null filename still allows saveAfter to be
            // true, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel received before expansion starts ends the request with CANCELLED_EXPANDING
            // and the loaded playlist's id.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Create the expander.
                    this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                    if (this.expander != null) {
                        // Load arrays of resources.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Expand the Playlist.
                        this.expander.currentIndex = loadedPlaylist.currentIndex;
                        // Playback index, position, shuffle and repeat mode are copied from the
                        // loaded playlist, so the expanded playlist resumes where the loaded one
                        // was; the id and name come through the expander's constructor.
                        this.expander.currentPosition = loadedPlaylist.currentPosition;
                        this.expander.shuffle = loadedPlaylist.shuffle;
                        this.expander.repeatMode = loadedPlaylist.repeatMode;
                        // The arrays are passed as files, titles, descriptions and track types,
                        // and build produces the expanded playlist.
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that lands during addTracks or build discards the result, even when build
            // returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before the static copy is replaced and before the
                // broadcast.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast the expanded Playlist.
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save or expand
                    // works on the expanded version.
                    PlaylistManager.loadedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }

                if (saveAfter) {
                    // Runs after the EXPANDED broadcast, so the status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else {
                // Failed to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and it writes whatever getLoadedPlaylist returns; a
            // null playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save the current Playlist.
            savePlaylist(getLoadedPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why cancelled, loader and expander are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through the superclass, and onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist() {
        // Static, so the value is shared across service instances within the process; it is null
        // until a load or expand succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }
}
