/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. onHandleIntent dispatches on the
 * intent action: a load reads a file through Playlist.PlaylistLoader, an expand adds tracks from
 * string-array resources to the current playlist through Playlist.PlaylistExpander, and a save
 * writes the current playlist to a file. Successful loads and expands notify AudioService and
 * replace the static current playlist before broadcasting. Every status change goes through
 * setStatus, which also stores it in SharedPreferences so the static isLoading, isExpanding and
 * isSaving checks can read it from other components. A cancel intent is caught in onStartCommand
 * on the main thread, so it reaches the running loader or expander instead of waiting in the
 * request queue.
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

public class Audioplayer_1586980662_39524b26d5_PlaylistManager extends IntentService {

    /**
     * Request actions matched in onHandleIntent and onStartCommand; callers must use these exact
     * strings, as createLoadIntent does with the literal equal to ACTION_LOAD.
     */
    public static final String ACTION_LOAD = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Result broadcasts all share this prefix, so a receiver can tell this service's events apart
     * by action name.
     */
    public static final String ACTION_BROADCAST_PREFIX = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.broadcast.";
    public static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS"; putStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager";
    /**
     * Static so the playlist survives between requests and across service instances; a save or
     * expand always works on whatever playlist is stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked after a load and before an expansion; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so a cancel or onDestroy on the main thread can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586980662_39524b26d5_PlaylistManager() {
        super("Audioplayer_1586980662_39524b26d5_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which turns off the age check in loadPlaylist, so a file of any
     * age is accepted; without the extra, onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.action.LOAD", null, context, Audioplayer_1586980662_39524b26d5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is missing, unreadable, cancelled, failed
     * or stale; in each case except cancel or failure with no exception, the status is set to say
     * why.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before opening the file, so the age compares the file's
                // timestamp with the moment the load started.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // A positive maximum age rejects files that are too old or dated in the future.
                    long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The file body is read only after the age check passes, so a stale file is
                    // opened but never parsed.
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise converts the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_39524b26d5.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty file name or playlist skips writing and goes straight to ERROR_SAVING with
     * an error broadcast; an IOException from save also lands there.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (!(playlist == null || fileName == null || "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to save and kept in the field, so onDestroy
            // sees SAVING and leaves this write alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the field feeds the broadcasts,
     * the persisted copy feeds the static status checks.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit rather than apply, so the new status is on disk before the next step runs on
     * this worker thread.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The extras carry the current status name, so receivers learn which step failed; file name
     * and playlist ID are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a handle to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as loading, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result path sends through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so a write
        // in progress is not cut off when the service stops.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander is cancelled only while it is pending or running; a finished one is left as
        // it is.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String fileName;
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 86400000 ms, i.e. 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing file name fails at once with ERROR_LOADING and no loader is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first, so even a playlist that was read in full is
                    // dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadPlaylist == null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                    } else if (loadPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService is told before the static playlist is replaced and before
                        // the broadcast goes out, so the player already has it when receivers
                        // react.
                        AudioService.onPlaylistLoaded(loadPlaylist);
                        currentPlaylist = loadPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; with none, control skips to the
                // ERROR_EXPANDING report with no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (current != null) {
                    String playlistId = current.id;
                    // Each resource ID defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag set and a file name other than the
                    // empty string; a missing (null) name still sets it, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!("".equals(fileName) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A cancel that arrived before this request started stops the expansion before
                    // any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expanded = null;
                        return;
                    } else if (current == null) {
                        expanded = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expanded = null;
                        } else {
                            // The new playlist keeps the current playlist's ID and name, and below
                            // its base path and defaults are copied so the added tracks use the
                            // same settings.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.basePath = current.basePath;
                                expander.defaultDescription = current.defaultDescription;
                                expander.defaultTitle = current.defaultTitle;
                                expander.defaultTrackType = current.defaultTrackType;
                                // The four arrays are passed together, so their entries are
                                // matched by index when tracks are added.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        }
                    }
                    // A cancel that arrived while tracks were being added discards the result,
                    // even when build returned a playlist.
                    if (this.expander != null) {
                        if (this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    // On success the player is told first, then the static playlist is replaced
                    // and EXPANDED is broadcast, and only then is the optional save run, so the
                    // save writes the expanded playlist.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // The status becomes SAVING before savePlaylist checks its arguments, so a missing
                // playlist or name still moves from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a cancel is acted
        // on here, on the main thread, to reach work that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service once its queued intents are handled, which also runs onDestroy's
            // cancellation of the loader and expander.
            stopSelf();
        }
        // The cancel intent is still queued through the superclass, and onHandleIntent ignores it
        // when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
