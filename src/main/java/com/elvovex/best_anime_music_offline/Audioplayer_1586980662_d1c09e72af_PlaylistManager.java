/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a file. Each stage records a PlaylistStatus both in the volatile status
 * field and in private SharedPreferences, so the static helpers can read it without a service
 * instance. Results go out as local broadcasts whose extras carry the filename, the playlist id or
 * the status name. The static currentPlaylist links the actions: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main thread, which marks
 * the loader or expander held in the volatile fields that the worker checks.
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * within one instance only onStartCommand and onDestroy run alongside a LOAD, EXPAND or SAVE.
 */
public class Audioplayer_1586980662_d1c09e72af_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches all four actions, but CANCEL has its effect in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND; an empty EXTRA_FILENAME turns saving off whatever this flag says.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.broadcast.ERROR";

    /**
     * Carries PlaylistStatus.name(), so receivers can tell NOT_FOUND, STALE, cancellation and the
     * other outcomes apart.
     */
    private static final String EXTRA_STATUS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it lives only as long as this instance, while the preference copy outlasts
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // can't make this a local variable because we may need the instance to cancel the load
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like loader, it is left in place after its run, so onStartCommand can cancel it while
     * build() is still working.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand; LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance; setCurrentPlaylist lets callers put a playlist
     * here directly for SAVE or EXPAND to use.
     */
    private static Playlist currentPlaylist;

    /**
     * The 0L max age makes loadPlaylist skip its staleness check, so a load from this intent never
     * ends as STALE.
     */
    static Intent createLoadIntent(Context context,  String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586980662_d1c09e72af_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when open() leaves the loader cancelled or failed, when the file is too old
     * (STALE), or when open or read throws (NOT_FOUND or ERROR_LOADING); FRESH is set only on a
     * successful read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it while open() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try
        {
            // Taken before open(), so the time spent loading is not counted as age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed())
                return null;

            // With maxAgeMillisecs 86400000 and loader.timestamp 90000000 ms before now, ageMillis
            // is 90000000, which is above the limit, so the result is STALE; a timestamp later
            // than now gives a negative age and is also STALE.
            if (maxAgeMillisecs > 0) {
                long ageMillis = now - loader.timestamp;
                if (ageMillis < 0 || ageMillis > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // Reached only after the age check, so a stale file is opened but its playlist is
            // never read.
            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            return playlist;
        }
        catch (FileNotFoundException fe)
        {
            // FileNotFoundException extends IOException, so this handler must come first; a
            // missing file is reported as NOT_FOUND without a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(
                "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored STATUS key, the result stays UNKNOWN.
        if (pref != null && pref.contains("STATUS"))
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of every action and broadcast name above and, without the trailing dot,
     * the preferences file name; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING before the loader field is
     * touched; otherwise the field gets a loader built from the playlist, which is why onDestroy
     * does not mark the loader while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // also save to shared preferences so that the static getters can read it
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * commit() writes synchronously, so a static getStatus call made after setStatus returns sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(
                "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_d1c09e72af.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The message takes whatever status holds at send time, so every caller sets the status first;
     * the filename and id extras are added only when non-null, so receivers must allow either to
     * be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last stage written even after the
     * service instance is gone.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1586980662_d1c09e72af_PlaylistManager() {
        super("Audioplayer_1586980662_d1c09e72af_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled through its state field, while the expander has its own
        // cancel(); only pending or running ones are touched.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, so the one-day default applies only to
            // intents built elsewhere without the extra.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* one day */);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null /* playlistId */);
                return;
            } else
                playlist = loadPlaylist(filename, maxAgeMillisecs);

            // This runs before the null test on playlist, so a cancelled load is reported as
            // CANCELLED_LOADING in an error broadcast rather than as NOT_LOADED.
            if (cancelRequested || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null /* playlistId */);
                return;
            }

            // status now holds whatever loadPlaylist last set, such as NOT_FOUND or STALE, or
            // still LOADING when open() left the loader failed.
            if (playlist == null) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msg);
                return;
            }

            if (playlist != null) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // AudioService is told before currentPlaylist changes, so while onPlaylistLoaded
                // runs on this thread, getCurrentPlaylist still returns the previous playlist.
                AudioService.onPlaylistLoaded(playlist);
                currentPlaylist = playlist;
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(msg);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist array = currentPlaylist;
            if (array == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, null /* playlistId */);
                return;
            }
            Playlist result = null;
            // Taken from the playlist before expansion, so every later error broadcast names the
            // playlist that was being expanded.
            final String pid = array.id;
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id that does not, including the default 0.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set it reaches savePlaylist,
            // which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, array.id);
                return;
            }
            else if (array != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(array.id, array.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(files_res_id);
                        final String[] titles = res.getStringArray(titles_res_id);
                        final String[] descriptions = res.getStringArray(descriptions_res_id);
                        final String[] track_types = res.getStringArray(track_types_res_id);

                        // copy the playlist metadata over
                        expander.url = array.url;
                        expander.localFilename = array.localFilename;
                        expander.lastModified = array.lastModified;
                        expander.lastExpanded = array.lastExpanded;

                        // build() runs on this worker thread, so a CANCEL that arrives during it
                        // is caught only by the isCancelled check below.
                        result = expander.addTracks(files, titles,
                                                        descriptions, track_types).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, pid);
                return;
            }
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // As with LOAD, AudioService hears of the new playlist before currentPlaylist is
                // replaced and the broadcast is sent.
                AudioService.onPlaylistExpanded(result);
                if (result != null) {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(msg);
                }

                // The save starts only after the EXPANDED broadcast, so receivers hear of the
                // expansion before any SAVED or error broadcast from the save.
                if (saveAfterExpanding)
                    savePlaylist(result, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, pid);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds when the intent is handled, which may be
            // a playlist set through setCurrentPlaylist; a null one ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a CANCEL reaches a load or
        // expansion already running on the worker; the intent is still passed to super and queued,
        // where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

};
