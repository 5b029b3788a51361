/*
 * Runs playlist commands (load, expand, save) one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with
 * ACTION_PREFIX. Every step records a PlaylistStatus in both the volatile field and
 * SharedPreferences, so other components can poll it through the static getStatus and is...
 * helpers without binding to the service. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save commands read and setCurrentPlaylist can replace from
 * outside. A cancel intent is caught in onStartCommand, which marks the running loader or expander
 * and the instance flag; onHandleIntent checks these after loading or expanding and before
 * reporting success.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared start of every command and broadcast action; getActionPrefix exposes it so intent
     * filters outside this class can match the broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_95a2199d47.PlaylistManager.";

    /**
     * Extra keys that command intents carry in and result broadcasts carry out; they are
     * package-private so callers in this package can fill in command intents.
     */
    static final String EXTRA_FILENAME = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";    
    /**
     * Carries status.name() in error and not-loaded broadcasts, so a receiver can tell, for
     * example, STALE from NOT_FOUND.
     */
    static final String EXTRA_STATUS =
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS";           
    static final String EXTRA_FILES_RES_ID = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";           
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";         
    static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";           
    /**
     * Only read when the expand intent's filename is not the empty string; the expanded playlist
     * is then saved under that filename.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
    /*
     * Default max age before playlist is out of date (stale): 1 day, 
     * measured in milliseconds. 
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
            1000L * 60L * 60L * 24L;
    
    /**
     * Result broadcasts are sent through LocalBroadcastManager, so they stay within this app's
     * process.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
          
    /*
     * Commands for the PlaylistManager service. These are all send to the service
     * via intents.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
            + "action.LOAD";
    /**
     * Each command action maps to one branch of onHandleIntent, except cancel, which is acted on
     * in onStartCommand.
     */
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
            + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_OPERATION = ACTION_PREFIX
            + "action.CANCEL";

    /**
     * The preferences file holds only the last status, stored under PREF_STATUS_KEY as the enum
     * constant's name.
     */
    private static final String PREF_NAME = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_95a2199d47.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    // The playlist that is currently loaded
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; it is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /*
     * Used to load and save playlists.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /*
     * Used to expand playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /*
     * Allows the user to cancel a save, load, or expand operation.
     */
    private volatile boolean cancelled;
    
    /*
     * Used to send broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1586980662_95a2199d47_PlaylistManager");
    }

    /**
     * Builds a load command with max age 0, which makes loadPlaylist skip the freshness check and
     * read the file whatever its age; without the extra, onHandleIntent would use the one-day
     * default.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, 
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Reads the full playlist only if the open was neither cancelled nor failed and, when
     * maxAge > 0, the file was modified between 0 and maxAge ms before the check began. Example:
     * with maxAge 86,400,000, a file written 90,000,000 ms ago is STALE and null is returned.
     * Returns null for stale, missing or unreadable files; a cancelled or failed open
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null; 
        // Stored in the field before opening, so a cancel arriving in onStartCommand can mark this
        // loader CANCELLED while the open or read is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the open, so time spent reading does not count toward the
                // file's age.
                long startCheckDateTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    if (maxAge > 0) {  
                        // Example: a check started at 1,000,000 with a timestamp of 1,200,000
                        // gives an age of -200,000, which is negative and so counted as STALE, the
                        // same as a file older than maxAge.
                        long modTime = loader.timestamp;
                        long age = startCheckDateTime - modTime;
                        if ((age >= 0) && (age <= maxAge)) {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }                     
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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
    * Reads the persisted status, so it works from any Context of the app even when the service is
    * not running, and returns UNKNOWN when nothing is stored. valueOf would throw on text that is
    * not a constant name, but within this class setStatus is the only writer and it stores names.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS_KEY))) {
            String name = prefs.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(name);
        }
        return ps;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    
    /**
     * Replaces the shared playlist that later expand and save commands work on; because it is
     * static, it outlives service instances.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast with the filename is
     * sent. On success, SAVED is set before the saved broadcast, so a receiver that calls
     * getStatus sees SAVED.
     */
    private void savePlaylist(Playlist plst, String filename) {
        boolean saved = false;
        if ((plst != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field during the save; onDestroy leaves it alone because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(plst);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }    
        } 
        if (!saved) {
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies: the field feeds onDestroy and the broadcast extras, and the preference
     * feeds the static status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS_KEY, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);      
        broadcastManager.sendBroadcast(broadcastIntent);
    }
        
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) { 
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows setStatus is sent.
                editor.commit();
            } 
        } 
    }
    
    /**
     * Sent for every failure and cancellation; the status extra tells which one, and the filename
     * or playlist id is added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);      
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }    

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * This helper and the two below read the persisted status, so they reflect the last step
     * recorded by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    } 

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    } 

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path sends through it;
        // IntentService calls onCreate before it handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Cancels unfinished loader work unless a save is in progress, and any
     * unfinished expansion.
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } 
        } 
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {  
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true while the file is opened and
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);  
                // A missing extra means a one-day limit; loadIntent always passes 0, which turns
                // the check off.
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Checked only after loadPlaylist returns, so a cancel during the read
                    // discards any playlist it produced and the status becomes CANCELLED_LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If operation was cancelled, reports the cancellation and does nothing more.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } 
                    if (playlist != null) {
                        // Sends a local broadcast with information about the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told first; the static currentPlaylist is replaced
                            // next, so expand and save commands queued after this one use the new
                            // playlist. The status stays FRESH, as set by loadPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers stale, missing and unreadable files; the status extra holds
                        // whatever value loadPlaylist left, for example STALE.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion adds tracks to the current playlist, so one must have been loaded or
                // set first; without it, the error broadcast carries neither a filename nor an id.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;     
                }
                String playlist_id = existingPlaylist.id;
                // Each id must name a string array resource; a missing extra gives 0, for which
                // getStringArray throws Resources.NotFoundException.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still lets the flag be read; savePlaylist then rejects the null
                // name and reports ERROR_SAVING after the expansion has succeeded.
                boolean saveAfterExpandingExtra = false;  
                if (!"".equals(filename)) {
                    saveAfterExpandingExtra = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                final boolean saveAfterExpanding = saveAfterExpandingExtra;
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                existingPlaylist.name);
                        if (expander != null) {
                            String[] filenames = r.getStringArray(files_res_id);
                            String[] titles = r.getStringArray(titles_res_id);
                            String[] descriptions = r.getStringArray(descriptions_res_id);
                            String[] trackTypes = r.getStringArray(track_types_res_id);
                            // Repeat mode, track index, shuffle and position are copied from the
                            // current playlist into the expander before the tracks are added and
                            // build() is called.
                            expander.repeatMode = existingPlaylist.repeatMode;
                            expander.currentIndex = existingPlaylist.currentIndex;
                            expander.shuffle = existingPlaylist.shuffle;
                            expander.currentPosition = existingPlaylist.currentPosition;
                            expandedPlaylist = expander.addTracks(filenames, titles,
                                    descriptions, trackTypes).build();
                        } 
                    } 
                }
                // A cancel that arrives while tracks are being added drops the built playlist, and
                // currentPlaylist keeps the old one.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                } 
                // On success the order is: EXPANDED status, AudioService notified, currentPlaylist
                // replaced, expanded broadcast with the new id, then the optional save with its
                // own status change and broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }     
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                Playlist plst = currentPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(plst, filename);
            } else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
     * Handles a cancel request right away, before it is queued for
     * onHandleIntent.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread as each intent arrives, before it
        // queues the intent, so a cancel takes effect while an earlier command is still running on
        // the worker.
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST_OPERATION.equals(intent
                .getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } 
            if (expander != null) {
                expander.cancel();
            }
            // The intent is still passed to super.onStartCommand, and the cancel branch of
            // onHandleIntent does no work with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
