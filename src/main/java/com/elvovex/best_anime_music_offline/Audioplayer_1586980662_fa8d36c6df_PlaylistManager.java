/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can query progress through readStatus and its helpers without binding. Results go out
 * as local broadcasts with status, filename or playlist id extras. A loaded or expanded playlist
 * becomes the static current playlist and is handed to AudioService. Expanding builds on that
 * current playlist and can chain into a save, and the loader and expander fields are shared with
 * the cancel path, which marks them cancelled for the worker to notice.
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

/** An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586980662_fa8d36c6df_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; the last status is kept in it under the key "STATUS".
     */
    private static final String PREFS = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_fa8d36c6df.PlaylistManager";

    /**
     * All action and broadcast names are built from this prefix, so receivers can rebuild the
     * broadcast actions from it; extra names use the separate EXTRA_PREFIX, which lacks the class
     * tag.
     */
    public static String getActionPrefix() {
        return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_fa8d36c6df" + ".PlaylistManager.";
    }

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String EXTRA_PREFIX = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Zero or less means no age limit in loadPlaylist; MAX_AGE_ONE_DAY, 86,400,000 ms, is used
     * only when a load intent lacks the age extra.
     */
    private static final long    MAX_AGE_NONE = 0;
    private static final long    MAX_AGE_ONE_DAY = 24 * 3600000;

    /**
     * Static, so it outlives each service instance; expand and save read it, and a successful load
     * or expand replaces it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true in this class, so once a cancel arrives every later load or expand
     * handled by the same instance is reported as cancelled; saves do not check it.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander expander;

    // get static intent for loading intent service

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586980662_fa8d36c6df_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_NONE);
        return intent;
    }

    // read status from shared preference

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.
                        name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1586980662_fa8d36c6df_PlaylistManager() {
        super("Audioplayer_1586980662_fa8d36c6df_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save runs the loader is left alone so the file write can finish, but a running or
     * pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // cancel loading but not saving
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // cancel requests are handled right away instead of waiting in the worker queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while the worker is still busy with them; the cancel intent still goes to super
        // and later hits the empty branch in onHandleIntent. After stopSelf, onDestroy cancels
        // whatever is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // puts MAX_AGE_NONE.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MAX_AGE_ONE_DAY);
            // A null or empty filename is reported as ERROR_LOADING; with null, the error
            // broadcast carries no filename extra.
            if ((filename != null) && !"".equals(filename)) {
                handleLoadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filestResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns chaining off; a null filename with the flag set goes on
            // to handleSavePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ?
                    false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = handleExpand(filestResId, titlesResId,
                    descriptionsResId, trackTypesResId);
            // A cancel from before the expansion has been reported by handleExpand.
            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                return;
            }
            // An expander cancelled during addTracks ends as CANCELLED_EXPANDING; a null expander,
            // when resources were unavailable, comes with a null playlist and ends as
            // ERROR_EXPANDING.
            if ((expander == null) || !expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the current playlist is replaced and before
                    // receivers get the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // A chained save moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        handleSavePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current playlist; if there is none, or the filename is null or empty,
            // handleSavePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            handleSavePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * The field is set before the preference, and commit writes synchronously, so the stored
     * status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist is broadcast as NOT_LOADED carrying the status loadPlaylist left: NOT_FOUND,
     * STALE or ERROR_LOADING, or still LOADING if open marked the loader failed without throwing.
     * A loaded playlist keeps the FRESH status, and no separate loaded status is set.
     */
    private void handleLoadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
        // The result is dropped if any cancel arrived, even though loadPlaylist may already have
        // set FRESH.
        if (!cancelRequested && (((loader == null) || !loader.isCancelled()) && ((expander == null) ||
                !expander.isCancelled()))) {
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    AudioService.onPlaylistLoaded(playlist);
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before open so a cancel from the main thread can mark this loader
        // while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so age is measured from the start of the request.
                // For example, with a timestamp of 0, a current time of 90,000,000 and the one-day
                // limit, the age 90,000,000 exceeds 86,400,000 and the playlist is STALE and not
                // read. A negative age, a timestamp after the current time, is stale too unless
                // there is no limit.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = currentTime - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <=
                            maxAgeMillisecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns null when a cancel came first, when there is no current playlist or when resources
     * are unavailable. Otherwise a new playlist is built with the current playlist's id, name,
     * description, artwork, author and category, and tracks from the four string-array resources.
     * When cancelled here, the status and error broadcast are sent here, and onHandleIntent sees
     * CANCELLED_EXPANDING and stops.
     */
    private Playlist handleExpand(int filesResId, int titlesResId, int descriptionsResId,
                                  int trackTypesResId) {
        Playlist playlist = getCurrentPlaylist();
        Playlist parsedPlaylist = null;
        if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, getCurrentPlaylist().id);
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The expander is stored in the field before addTracks, so a cancel can reach it
                // during expansion.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (this.expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.expander.description = playlist.description;
                    this.expander.artwork = playlist.artwork;
                    this.expander.author = playlist.author;
                    this.expander.category = playlist.category;
                    parsedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return parsedPlaylist;
    }

    /**
     * The loader field is replaced by one wrapping the playlist, and because status is SAVING,
     * onDestroy leaves it running. Only IOException is caught: success sets SAVED and broadcasts
     * the filename, failure sets ERROR_SAVING.
     */
    private void handleSavePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) ||
                ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * One broadcast action covers every failure, and receivers tell them apart by the status
     * extra, such as ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING; filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
