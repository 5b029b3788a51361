/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Progress is
 * recorded as a PlaylistStatus in a volatile field and also persisted to private
 * SharedPreferences, so other components can query it through getStatus and the isLoading,
 * isSaving and isExpanding helpers. Outcomes are reported as LocalBroadcastManager broadcasts. A
 * loaded or expanded playlist is handed to AudioService and kept in the static currentPlaylist,
 * which EXPAND and SAVE use as their input, so a LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is handled in onStartCommand on the main thread, which flags and cancels whatever
 * loader or expander the worker is using.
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

public class Audioplayer_1586980646_c7a3cb043b_PlaylistManager extends IntentService {
    /**
     * PREFIX namespaces the actions and broadcasts, and the preferences file name is PREFIX with
     * its trailing dot removed.
     */
    protected static final String PREFIX = "com.example.best_anime_music_offline.Audioplayer_1586980646_c7a3cb043b.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";
    protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE = PREFIX + "action.SAVE";
    protected static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    protected static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.example.best_anime_music_offline.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours, the max age used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * loadPlaylist treats any max age of zero or less as switching the staleness check off.
     */
    private static final long NO_TIME_RESTRICTION = 0;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the job the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance and is shared by every caller of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Returns UNKNOWN when no status has been stored yet; the stored name must match a
     * PlaylistStatus constant, since valueOf throws for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences pref = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name;

        // Because PREFIX ends in '.', lastIndexOf('.') strips only that trailing dot; this name
        // must match the one used in saveStatus.
        pref = contextWrapper.getSharedPreferences(
                PREFIX.substring(0, PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREF_STATUS)) {
            name = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }
    public static String getPrefix() {
        return PREFIX;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Passing NO_TIME_RESTRICTION means a load started through this intent is never reported as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1586980646_c7a3cb043b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_TIME_RESTRICTION);
        return intent;
    }
    /**
     * Returns null unless the file opens and passes the age check; status ends as STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader is cancelled or failed after
     * open. Example: max age 86400000 and a file modified 90000000 ms ago gives age > max, so
     * STALE and null; a timestamp in the future gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Assigned to the field before open so a CANCEL arriving mid-load can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long modTime = loader.timestamp;
                    long age = now - modTime;

                    // A non-positive max age disables the staleness check.
                    if ((maxAgeMilliSecs > 0) &&
                            ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast
     * whose filename may be absent; otherwise status moves SAVING to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While status is SAVING, onDestroy leaves the loader running so the write is not cut
            // off.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field points CANCEL handling at this save loader instead of any
            // earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The current status name is attached so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when non-null.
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
    public Audioplayer_1586980646_c7a3cb043b_PlaylistManager() {
        super("Audioplayer_1586980646_c7a3cb043b_PlaylistManager");
    }
    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref;

        pref = getSharedPreferences(
                PREFIX.substring(0, PREFIX.lastIndexOf('.')),
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String name = status.name();

                editor.putString(key, name);
                editor.commit();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers rely on this being set, and onCreate runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling CANCEL here, on the main thread, lets it act at once instead of waiting in the
        // queue behind the job it is meant to stop.
        if ((intent != null)  &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename;
                long maxAgeMilliSecs;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent built without the extra gets the 24-hour default, unlike
                // createLoadIntent, which turns the age check off.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel check comes first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService gets the playlist and currentPlaylist is set before the
                        // broadcast, so receivers that read getCurrentPlaylist see the new one.
                        AudioService.onPlaylistLoaded(playlist);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion keeps the current playlist's id, name and header fields and builds a
                // new playlist from four string-array resources named by id in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist inputPlaylist = currentPlaylist;
                Resources res = null;

                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    int fileResId = 0;
                    int titleResId = 0;
                    int descrResId = 0;
                    int trackTypeResId = 0;

                    fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only if the extra is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!("".equals(filename))) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if ((inputPlaylist != null) && ((res = getResources()) != null)) {
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descrs = res.getStringArray(descrResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);

                            expander.description = inputPlaylist.description;
                            expander.genre = inputPlaylist.genre;
                            expander.author = inputPlaylist.author;
                            expander.year = inputPlaylist.year;

                            playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                        }
                    }

                    // Checked after build so a cancel during addTracks reports CANCELLED_EXPANDING
                    // instead of a result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);

                        // The EXPANDED broadcast goes out before the save starts, so receivers
                        // learn of the new playlist without waiting for the write.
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
                // Saves currentPlaylist; if nothing has been loaded or expanded yet, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    @Override
    public void onDestroy() {
        // A running loader is cancelled only when no save is in progress, while a pending or
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
