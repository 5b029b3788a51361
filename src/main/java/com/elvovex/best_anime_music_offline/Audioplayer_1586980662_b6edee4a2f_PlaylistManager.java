/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through Playlist.PlaylistLoader with an optional age limit, EXPAND rebuilds the
 * current playlist with tracks from four string-array resources through Playlist.PlaylistExpander,
 * and SAVE writes the current playlist to a file. A loaded or expanded result is handed to
 * AudioService and kept in a static field that the static getter and setter also use. Every state
 * change goes through setStatus, which also commits the status name to shared preferences, so
 * other components can poll it with readStatus and the is* helpers. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * thread is still busy.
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

public class Audioplayer_1586980662_b6edee4a2f_PlaylistManager
extends IntentService
{
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent in onStartCommand; once true it stays true for this service
     * instance, so later LOAD and EXPAND requests it handles take their cancelled branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private static String PREFS_NAME;
    private static String PREFS_KEY_STATUS;
    private static String EXTRA_STATUS;
    private static String EXTRA_FILENAME;
    private static String EXTRA_FILES_RES_ID;
    private static String EXTRA_TITLES_RES_ID;
    private static String EXTRA_DESCRIPTIONS_RES_ID;
    private static String EXTRA_TRACK_TYPES_RES_ID;
    private static String EXTRA_MAX_AGE_MILLISECS;
    private static String EXTRA_PLAYLIST_ID;
    private static String ACTION_LOAD;
    private static String ACTION_EXPAND;
    private static String ACTION_SAVE;
    private static String ACTION_CANCEL;
    private static String BROADCAST_PLAYLIST_LOADED;
    private static String BROADCAST_PLAYLIST_NOT_LOADED;
    private static String BROADCAST_PLAYLIST_EXPANDED;
    private static String BROADCAST_PLAYLIST_SAVED;
    private static String BROADCAST_ERROR;
    private static String EXTRA_SAVE_AFTER_EXPANDING;
    /**
     * Static, so the playlist outlives one service instance; EXPAND and SAVE both work on whatever
     * is stored here, and it stays null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1586980662_b6edee4a2f_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent; the UNKNOWN status is only
        // in memory, and preferences are not written until the first setStatus.
        super("Audioplayer_1586980662_b6edee4a2f_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1586980662_b6edee4a2f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, because that check runs only for
        // a positive limit.
        intent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on every failure path, and the caller tells them apart through the status:
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader ends up cancelled or failed without
     * throwing, the status is left as LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request rather than after the file has been opened.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return playlist;
                }
                // a positive max age rejects files that are too old or dated in the future
                final long age = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set only after read returns; an IOException from read skips it.
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Works from any ContextWrapper, such as an activity, because it reads the same preferences
     * file that saveStatus writes. Returns UNKNOWN when no status has been stored yet; a stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getPackagePrefix() {
        // Forms the start of every ACTION_ and BROADCAST_ string built in the static block, so
        // senders and receivers have to use the same prefix.
        return "com.example.best_anime_music_offline.Audioplayer_1586980662_b6edee4a2f.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
     * broadcast. filename may then be null, and broadcastError leaves it out.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist to be written and replaces the field, so a later
            // cancel or onDestroy sees this loader and not the one used to read.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus at
                // once already sees it.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The order matters: the field is updated first so broadcasts built right afterwards carry the
     * new status, and the preferences entry lets readStatus observe it from other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_KEY_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast is sent.
                edit.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS carries this.status, so each caller sets the failure status first; null
     * filename or playlistId extras are simply left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1586980662_b6edee4a2f_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the persisted status, not the instance field, so it works without a reference to
        // the running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is running the loader is not marked cancelled, so a destroy during SAVING
        // lets the write go on; other running or pending loaders and expanders are stopped.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Sets LOADING first so pollers see it during the file read, then rejects a null or
            // empty file name with ERROR_LOADING before any loader is created.
            if (Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms (24 hours); createLoadIntent always
                // sends 0, which turns the limit off.
                final long maxAgeMillis = intent.getLongExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the load result: if the CANCEL flag, the loader or a
                // leftover expander reports cancelled, the outcome is CANCELLED_LOADING even when
                // a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist == null) {
                        // Reports why nothing was loaded through EXTRA_STATUS; for example a file
                        // older than the limit gives STALE and a missing file gives NOT_FOUND.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService gets the playlist and the static field is replaced before
                        // the broadcast is sent, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPAND works only on the stored current playlist; with none stored it fails at
                // once with ERROR_EXPANDING and no file name or id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1586980662_b6edee4a2f_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // All four resource IDs have to be supplied, because each is passed to
                // getStringArray and the default 0 is not a valid resource ID.
                final int filesResId = intent.getIntExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME);
                // Saving after expanding needs the flag and a non-empty name; a null name still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    expanded = null;
                    if (resources != null) {
                        // The expander keeps the id and name of the current playlist, and the
                        // author, artwork, description and creation time are copied over before
                        // build so the expanded playlist keeps them.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        expanded = null;
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = currentPlaylist.author;
                            this.expander.artwork = currentPlaylist.artwork;
                            this.expander.description = currentPlaylist.description;
                            this.expander.createdAt = currentPlaylist.createdAt;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because a CANCEL intent can call expander.cancel() on the
                // main thread while addTracks is running; a cancelled expansion is reported even
                // if build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // EXPANDED is set and broadcast before any save, so listeners first get the
                    // expanded playlist id and later a SAVED or ERROR broadcast from savePlaylist.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE or
                        // EXPAND works on the expanded track list.
                        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is stored at that moment; with none stored,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_CANCEL.equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel can reach a loader or expander that the worker
        // thread is using right now instead of waiting in the queue behind it.
        if (intent != null && Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander that is
            // still running or pending.
            this.stopSelf();
        }
        // The intent, including a CANCEL intent, is still passed on so the base class queues it
        // for onHandleIntent as usual.
        return super.onStartCommand(intent, flags, startId);
    }
    
    static {
        // The shared-preferences file name and STATUS key have to match between saveStatus and
        // readStatus, since both look them up here.
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_NAME = "com.example.best_anime_music_offline.Audioplayer_1586980662_b6edee4a2f" + ".PlaylistManager";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.PREFS_KEY_STATUS = "STATUS";
        // The extra keys use a shorter prefix than the actions and broadcasts, which take
        // getPackagePrefix().
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_STATUS = "com.example.best_anime_music_offline.PlaylistManager.extra.STATUS";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILENAME = "com.example.best_anime_music_offline.PlaylistManager.extra.FILENAME";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_FILES_RES_ID = "com.example.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_TITLES_RES_ID = "com.example.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID = "com.example.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID = "com.example.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS = "com.example.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_PLAYLIST_ID = "com.example.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_LOAD = getPackagePrefix() + "action.LOAD";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_SAVE = getPackagePrefix() + "action.SAVE";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
        Audioplayer_1586980662_b6edee4a2f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING = "com.example.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
}
