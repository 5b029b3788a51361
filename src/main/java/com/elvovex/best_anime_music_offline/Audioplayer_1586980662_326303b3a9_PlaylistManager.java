/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can query it from any
 * ContextWrapper. A load reads a file through Playlist.PlaylistLoader and, if it is fresh, hands
 * the result to AudioService and the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus string-array resources and may then save it, while a save writes
 * currentPlaylist to a file. Cancel intents are acted on in onStartCommand on the main thread, and
 * onDestroy also stops unfinished work.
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

public class Audioplayer_1586980662_326303b3a9_PlaylistManager extends IntentService {
    /**
     * Used as the SharedPreferences file name for the persisted status. getPackagePrefix returns
     * the same text with a trailing dot.
     */
    private static final String PACKAGE_PREFIX = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_EXPANDED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra;
     * createLoadIntent always sends 0, which skips the age check.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These three fields are volatile because onHandleIntent writes them on the worker thread,
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted value. broadcastError and the not-loaded broadcast read this field for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. It is the input to expand and save and is
     * replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586980662_326303b3a9_PlaylistManager() {
        super("Audioplayer_1586980662_326303b3a9_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_326303b3a9.PlaylistManager.action.LOAD", null, context, Audioplayer_1586980662_326303b3a9_PlaylistManager.class);
        intent.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so callers see the last state even after the service has
     * stopped. It returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1586980662_326303b3a9_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586980662_326303b3a9_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses this field for the
        // write, and skipping it lets an in-progress save run on.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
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
                // Set before the filename check, so an empty name passes from LOADING to
                // ERROR_LOADING and the error broadcast reports ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals (the flag, a cancelled loader or a cancelled
                // expander) turns the outcome into CANCELLED_LOADING, even when a playlist was
                // read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Send result broadcast
                        if (playlist != null) {
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction(BROADCAST_LOADED);
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told first, and currentPlaylist is updated before
                            // the broadcast, so receivers can call getCurrentPlaylist on receipt
                            // and get the new list.
                            AudioService.onPlaylistLoaded(playlist);
                            Audioplayer_1586980662_326303b3a9_PlaylistManager.currentPlaylist = playlist;
                            broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastLoaded);
                        }
                    } else {
                        // Here status holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // after a failed open, and that name goes out as EXTRA_STATUS.
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesId, titlesId, descriptionsId, trackTypesId;
                String playlistId = null;
                Resources resources = null;
                Playlist playlist = null;

                // Expanding needs a playlist already set by an earlier load or by
                // setCurrentPlaylist. Without one, it falls to the ERROR_EXPANDING branch at the
                // end.
                Playlist inputPlaylist = Audioplayer_1586980662_326303b3a9_PlaylistManager.currentPlaylist;

                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Each ID defaults to 0 when absent. Callers must pass all four, since
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    filesId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A null filename with the flag set still
                    // yields true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // costs no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks runs.
                            this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = inputPlaylist.description;
                                expander.artwork = inputPlaylist.artwork;
                                expander.author = inputPlaylist.author;
                                expander.genre = inputPlaylist.genre;
                                // The four arrays are passed as parallel lists. The metadata set
                                // just above comes from the input playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks is seen only after build returns, and the built
                    // playlist is then discarded without changing currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // When a save follows, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Send result broadcast
                        if (playlist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(BROADCAST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE intent writes the
                            // expanded version.
                            Audioplayer_1586980662_326303b3a9_PlaylistManager.currentPlaylist = playlist;
                            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1586980662_326303b3a9_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, flag set in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only if the open is neither cancelled nor failed and the file is fresh.
     * Example: maxAge 86400000 and a timestamp 90000000 ms before now gives STALE. A negative age,
     * meaning the timestamp is after now, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Shadows the status field. It stays null unless an exception is caught, so only the
        // exception paths call setStatus at the end.
        PlaylistStatus status = null;
        long lastModified;
        long now;
        long age;
        Playlist playlist = null;
        // Stored in the field so a cancel from onStartCommand or onDestroy can reach it during
        // open.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent reading does not add to the age.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    lastModified = loader.timestamp;
                    age = now - lastModified;
                    // With maxAge 0 any age passes. With maxAge 86400000 and a timestamp 3600000
                    // ms before now, age is 3600000, which falls within range, so the playlist is
                    // read and marked FRESH.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Only the caught exceptions set this. A cancelled or failed open leaves the
                // status at LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Handled here because the worker thread may be busy inside onHandleIntent, and a
            // queued cancel would only run after the current job ends. stopSelf leads to
            // onDestroy, which repeats the cancel checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reached directly from SAVE and as the final step of an expand. The loader field is replaced
     * with one that wraps the playlist to be written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any write, with an error
        // broadcast carrying the filename.
        if (playlist == null  || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path calls this method without passing through the
        // SAVING step in onHandleIntent.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves the broadcasts in this instance, and the preferences serve the static
     * getters in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so it must be called after setStatus for EXTRA_STATUS to name the
     * failure. Null filename or ID extras are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the stored status is on disk before setStatus
            // returns and before any following broadcast is sent.
            editor.commit();
        }
    }
}
