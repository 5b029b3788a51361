package com.elvovex.best_anime_music_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elvovex.best_anime_music_offline.Playlist.PlaylistExpander;
import com.elvovex.best_anime_music_offline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.elvovex.best_anime_music_offline.PlaylistStatus.*;

/**
 * Playlist load, expand and save requests run one at a time on the IntentService worker thread,
 * while onStartCommand and onDestroy run on the main thread. Each status change is written to
 * shared preferences so the static queries can read it from any component.
 */
public class Audioplayer_1586980662_ed23560411_PlaylistManager extends IntentService {
    // current playlist
    private static Playlist sCurrentPlaylist = null;
    private static final String ACTION_LOAD =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_PREFS = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day. Used only when a load intent carries no
     * max-age extra.
     */
    public static final int PLAYLIST_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;    // (milliseconds)
    private static final String STATUS_KEY = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_ed23560411.PlaylistManager.broadcast.ERROR";
    // use volatile because the current status can be requested by client UI while in background serv
    private volatile PlaylistStatus status = UNKNOWN;
    private LocalBroadcastManager broadcaster;
    // use volatile because expander can be cancelled by
    // service onDestroy() while in background service
    private volatile Playlist.PlaylistExpander expander;
    // use volatile because loader can be cancelled by
    // service onDestroy() while in background service
    private volatile Playlist.PlaylistLoader loader;
    // to flag the instance being cancelled if flagged it's more efficient
    // than to test individual components loader, expander, etc. since these
    // can have different impl / speeds etc., and need changing continually
    // as the component being cancelled changes
    // use volatile like the other fields which can be modified by another
    // thread, in this case the cancel callback and also cancellation service
    private volatile boolean cancelled;

    public Audioplayer_1586980662_ed23560411_PlaylistManager() {
        super("Audioplayer_1586980662_ed23560411_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist
     * from the given file.
     *
     * @param context  The context.
     * @param filename The name of file containing the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586980662_ed23560411_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Must be a long, as getLongExtra returns its default for an int extra. 0 turns the
        // staleness check off, so the one-day default never applies to intents made here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Load a new playlist from given filename
     *
     * @param filename    File to load
     * @param maxAgeMsecs Maximum age of loaded playlist, ignored unless positive
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // Status is only changed on the paths below. A cancelled or failed load returns null and
        // leaves the status as the caller set it.
        PlaylistStatus status;
        Playlist playlist = null;
        try {
            // Taken before the load so the load's own duration does not count towards the
            // playlist's age.
            long currentTimeMsecs = System.currentTimeMillis();
            // Stored in the field before loading so onStartCommand and onDestroy can cancel this
            // loader from the main thread.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                loader.open(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // playlist is stale if older than maxAgeMsecs
                        // (only checked if maxAgeMsecs is set)
                        long playlistAgeMsecs = currentTimeMsecs - loader.timestamp;
                        // Stale when a positive maxAgeMsecs is set and the age is negative
                        // (timestamp in the future) or over the limit. For example, with
                        // 86,400,000 ms allowed, a playlist 90,000,000 ms old is STALE and null is
                        // returned.
                        if (!(maxAgeMsecs > 0 && (playlistAgeMsecs < 0
                                || playlistAgeMsecs > maxAgeMsecs))) {
                            playlist = loader.read(this);
                            setStatus(FRESH);
                        } else {
                            setStatus(STALE);
                        }
                    }
                }
            }
        } catch (FileNotFoundException exception) {
            status = NOT_FOUND;
            setStatus(status);
        } catch (IOException exception) {
            exception.printStackTrace();
            status = ERROR_LOADING;
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Returns the status of the playlist
     *
     * @return the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnValue = UNKNOWN;
        SharedPreferences settings = context
                .getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            // see if status key is present
            if (settings.contains(STATUS_KEY)) {
                // status is stored by name
                String statusText = settings.getString(STATUS_KEY,
                        UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(statusText);
            }
        }
        return (returnValue);
    }

    public static String getPrefix() {
        // Example: PLAYLIST_PREFS followed by ".".
        return (PLAYLIST_PREFS + ".");
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Saves a playlist to storage
     *
     * @param playlist the playlist to save
     * @param filename save to file name
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null
                || "".equals(filename)) {
            status = ERROR_SAVING;
            setStatus(status);
            // broadcast the filename without a playlist id
            broadcastError(filename, null);
        } else {
            status = SAVING;
            setStatus(status);
            // Replaces the loader field with a saving loader. onDestroy checks for SAVING so it
            // does not cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    status = SAVED;
                    setStatus(status);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    status = ERROR_SAVING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status of the playlist
     *
     * @param status the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // set instance field before broadcast so
        // can include in broadcast if required
        this.status = status;
        // commit() writes synchronously, so the new status is stored before any broadcast that
        // follows it is sent.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts a PLAYLIST_SAVED message
     *
     * @param filename the file name the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves playlist status
     *
     * @param key   key
     * @param value value
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }

    /**
     * Broadcasts a playlist manager error
     *
     * @param filename   file name
     * @param playlistId playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // send status
        intent.putExtra(EXTRA_STATUS, status.name());
        // send filename only if non-null
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // send playlist id only if non-null
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist
     *
     * @return playlist current playlist or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * @param context Current Context (e.g. Activity)
     * @return True if expanding is current in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    /**
     * @param context Current Context (e.g. Activity)
     * @return True if loading or expanding is current in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return (isLoadingOrExpanding);
    }

    /**
     * @param context Current Context (e.g. Activity)
     * @return True if saving or expanding is current in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return (isSavingOrExpanding);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, and onCreate always runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any load or expansion still in progress
        if (status != SAVING && loader != null) {
            boolean canCancelLoading = loader.isRunning() || loader.isPending();
            if (canCancelLoading) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            boolean canCancelExpander = expander.isRunning() || expander.isPending();
            if (canCancelExpander) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true while the load runs.
                setStatus(LOADING);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                long maxAgeMsecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                    // rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        // broadcast filename but no id since no guarantee playlist exists!
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // load successful - broadcast it
                            if (playlist != null) {
                                // let listening activities know the playlist is available
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                AudioService.onPlaylistLoaded(playlist);
                                // Set before sending so receivers that call getCurrentPlaylist get
                                // the new playlist.
                                sCurrentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // let listening activities know the playlist is not available
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist so listeners can tell a stale
                            // file from a missing or unreadable one.
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // couldn't load non-existent file - broadcast error
                    setStatus(ERROR_LOADING);
                    // broadcast filename but no id since no playlist exists!
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                status = EXPANDING;
                setStatus(status);
                // Expansion works on the playlist that was last loaded or expanded. Without one it
                // reports ERROR_EXPANDING with no extras.
                Playlist currentPlaylist = sCurrentPlaylist;
                String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else { // shouldn't be possible for playlist to be null
                    status = ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                    // nothing more to do so return
                    return;
                }
                // here playlist should not be null
                // get a resource instance for playlist we're building
                Resources res = getResources();

                // A missing extra gives 0. That is never a valid resource id, so getStringArray
                // then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when saving is requested. savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    status = CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        if (res != null) {
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                // copy metadata
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;
                                // build the expanded playlist from the resource arrays
                                playlist = expander.addTracks(
                                        files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that arrives while addTracks() runs is caught here, after the build, and
                // reported as CANCELLED_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        status = EXPANDED;
                        setStatus(status);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast the expanded playlist
                        if (playlist != null) {
                            // let listening activities know the playlist is available
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // save only if requested and the filename isn't empty
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        status = ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                    }
                } else {
                    status = CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                status = SAVING;
                setStatus(status);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sCurrentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, so the volatile flags reach a
        // running load or expansion.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, so onDestroy also runs its cancel checks.
            stopSelf();
        }
        // Passing the intent on queues it for onHandleIntent, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
