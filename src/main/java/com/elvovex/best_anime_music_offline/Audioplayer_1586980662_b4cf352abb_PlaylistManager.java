/*
 * Runs load, expand, save and cancel requests for one playlist on a background IntentService and
 * reports each outcome through LocalBroadcastManager. A load reads the named file through
 * Playlist.PlaylistLoader and rejects it when it is older than a max age; on success it stores the
 * playlist in the static currentPlaylist and tells AudioService. An expand builds a new playlist
 * from currentPlaylist plus four string-array resources and can then save it. A save writes
 * currentPlaylist to a file. Every step goes through setStatus, so the field, the persisted copy
 * and the broadcast status extras agree.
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
 * IntentService handles one queued intent at a time on a worker thread. Status is kept in a field
 * and also in SharedPreferences, so static callers can read it without a service instance.
 */
public class Audioplayer_1586980662_b4cf352abb_PlaylistManager extends IntentService {
  /**
   * Prefix for actions and broadcasts. With its trailing dot removed it is also the
   * SharedPreferences file name used by getStatus and saveStatus.
   */
  private static final String PREFIX =
      "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_b4cf352abb.PlaylistManager.";
  // Intent extras use a shorter prefix than actions and broadcasts.
  private static final String EXTRA_PREFIX =
      "com.elvovex.best_anime_music_offline.PlaylistManager.";
  /**
   * Broadcast actions, all sent with CATEGORY_DEFAULT. LOADED carries the filename and playlist
   * id, NOT_LOADED the status and filename, SAVED the filename, and EXPANDED the id. ERROR carries
   * the status plus whichever of filename and id are non-null.
   */
  static final String NOT_LOADED_BROADCAST_INTENT =
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String LOADED_BROADCAST_INTENT =
      PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String SAVED_BROADCAST_INTENT =
      PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String EXPANDED_BROADCAST_INTENT =
      PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String ERROR_BROADCAST_INTENT =
      PREFIX + "broadcast.ERROR";
  /**
   * Actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand.
   */
  private static final String LOAD_INTENT_ACTION = PREFIX + "action.LOAD";
  private static final String SAVE_INTENT_ACTION = PREFIX + "action.SAVE";
  private static final String EXPAND_INTENT_ACTION = PREFIX + "action.EXPAND";
  private static final String CANCEL_INTENT_ACTION = PREFIX + "action.CANCEL";
  /**
   * Used both as an input extra on request intents and as an output extra on broadcasts.
   */
  static final String FILENAME_INTENT_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
  /**
   * Read with getLongExtra; any value of 0 or less turns off the age check in loadPlaylist.
   */
  static final String MAX_AGE_INTENT_EXTRA =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Applies only when a load intent has no max-age
   * extra.
   */
  static final long DEFAULT_MAX_AGE_MILLIS = 24 /*hours/day*/ * 60 /*minutes/hour*/ *
      60 /*seconds/minute*/ * 1000 /*millisec/second*/;
  /**
   * Passed to PlaylistExpander.addTracks as the files, titles, descriptions and track types, in
   * that order.
   */
  static final String FILES_RES_ID_INTENT_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String TITLES_RES_ID_INTENT_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID_INTENT_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID_INTENT_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Boolean read only by the EXPAND action, and ignored when the filename is empty.
   */
  private static final String SAVE_AFTER_EXPANDING_INTENT_EXTRA =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Holds a PlaylistStatus name, as produced by status.name(), so receivers can rebuild it with
   * valueOf.
   */
  private static final String STATUS_INTENT_EXTRA =
      EXTRA_PREFIX + "extra.STATUS";
  /**
   * Carries Playlist.id in the LOADED, EXPANDED and ERROR broadcasts.
   */
  private static final String PLAYLIST_ID_INTENT_EXTRA =
      EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and save. onDestroy and onStartCommand set its state to CANCELLED from
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Created per expansion; cancel() may be called from the main thread while addTracks runs on the
   * worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand for CANCEL. It is checked after a load and before an expansion
   * starts.
   */
  private volatile boolean cancelled;
  /**
   * Key under which the status name is persisted.
   */
  private static final String STATUS_SETTING = "STATUS";
  /**
   * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast helpers can rely
   * on it.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives each service instance and is shared by every intent and by
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * The name passed to IntentService labels its worker thread.
   */
  public Audioplayer_1586980662_b4cf352abb_PlaylistManager() {
    super("Audioplayer_1586980662_b4cf352abb_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, so the file loads whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent naming this class, so the LOAD action is delivered to this service.
    Intent i = new Intent(LOAD_INTENT_ACTION, null, context,
        Audioplayer_1586980662_b4cf352abb_PlaylistManager.class);
    i.putExtra(FILENAME_INTENT_EXTRA, filename);
    i.putExtra(MAX_AGE_INTENT_EXTRA, 0L);
    return i;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
   * or failed. The status tells which case applies.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist returnedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // A cancelled or failed loader skips the read and leaves the status as it was. A failed
        // load therefore ends with a NOT_LOADED broadcast whose status is still LOADING.
        if (!loader.isCancelled() &&
            !loader.isFailed()) {
          // Age is measured from just before open. With maxAgeMillis 86,400,000, a file written 25
          // hours earlier has age 90,000,000 and is STALE. A future timestamp gives a negative
          // age, which also counts as stale.
          long age_millis = now - loader.timestamp;
          if (maxAgeMillis > 0 &&
              (age_millis < 0 || age_millis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is read only after the age check passes.
            returnedPlaylist = loader.read(this);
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
    return returnedPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored. Stored names must remain PlaylistStatus
   * constants, because valueOf throws on any other name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
    // Must build the same file name as saveStatus, or the two would read and write different
    // preferences.
    SharedPreferences settings =
        context.getSharedPreferences(PREFIX.substring(0,
            PREFIX.length() - 1), MODE_PRIVATE);
    // Without the key, UNKNOWN is returned, so the default given to getString only matters if the
    // key exists.
    if (settings != null &&
        settings.contains(STATUS_SETTING)) {
      returnedStatus =
          PlaylistStatus.valueOf(settings.getString(STATUS_SETTING,
                                     PlaylistStatus.UNKNOWN.name()));
    }
    return returnedStatus;
  }

  /**
   * Keeps the trailing dot, unlike the preferences file name.
   */
  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Replaces the shared playlist without broadcasting or changing the status.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Each check reads the persisted status once. For example, a stored EXPANDING makes all three
   * true, while LOADING makes only isLoadingOrExpanding true.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  /**
   * A null playlist or a null or empty filename writes nothing. It sets ERROR_SAVING and
   * broadcasts an error.
   */
  private void savePlaylist(Playlist playlist,
                            String filename) {
    // When the filename is null, broadcastError then leaves out the filename extra.
    if (playlist == null ||
        filename == null ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces any loader from an earlier load; onDestroy leaves it running while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is stored before the broadcast, so a receiver that calls getStatus sees SAVED.
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Keeps the in-memory status and the persisted copy in step.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first, then the preferences; broadcastError and the NOT_LOADED broadcast
    // read the field.
    this.status = status;
    saveStatus(STATUS_SETTING, status);
  }

  private void saveStatus(String setting, PlaylistStatus status) {
    // PREFIX without its last character, so the file name ends in PlaylistManager with no dot.
    SharedPreferences settings = getSharedPreferences(PREFIX.substring(0,
        PREFIX.length() - 1), MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(setting, status.name());
        // commit writes synchronously, so getStatus sees the new value before the next broadcast.
        editor.commit();
      }
    }
  }

  /**
   * Sent only after setStatus(SAVED), and carries just the filename.
   */
  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(SAVED_BROADCAST_INTENT);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(FILENAME_INTENT_EXTRA,
      filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * The status extra is read when the broadcast is sent, so setStatus must run first. Filename and
   * id are added only when non-null.
   */
  private void broadcastError(String filename,
                              String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BROADCAST_INTENT);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(STATUS_INTENT_EXTRA,
      status.name());
    if (filename != null) {
      broadcastIntent.putExtra(FILENAME_INTENT_EXTRA,
        filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PLAYLIST_ID_INTENT_EXTRA,
        playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Null until a load or setCurrentPlaylist stores a playlist; a successful expansion replaces it
   * with the expanded one.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster =
        LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A loader that is saving is left to finish. A load that is pending or running, and any pending
   * or running expansion, is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null &&
          (loader.isPending() ||
          loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null &&
        (expander.isPending() ||
        expander.isRunning())) {
    expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored, and no status is set.
    if (intent != null) {
      String action = intent.getAction();
      if (LOAD_INTENT_ACTION.equals(action)) {
        // Each action records its in-progress status first, so getStatus reflects work under way.
        setStatus(PlaylistStatus.LOADING);
        String filename =
            intent.getStringExtra(FILENAME_INTENT_EXTRA);
        // Without the extra the one-day default applies; createLoadIntent always sets 0, which
        // turns the check off.
        long maxAgeFileMillis =
            intent.getLongExtra(MAX_AGE_INTENT_EXTRA, DEFAULT_MAX_AGE_MILLIS);
        // A null or empty filename skips loading and gives ERROR_LOADING and an error broadcast.
        // That broadcast carries the filename extra only when it is the empty string.
        if (filename != null &&
            !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeFileMillis);
          // Cancellation is checked before the result, so a cancel wins even when a playlist was
          // read.
          if (cancelled ||
              (loader != null &&
              loader.isCancelled()) ||
              (expander != null &&
              expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(LOADED_BROADCAST_INTENT);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // AudioService is told before currentPlaylist is assigned, so during that call
              // getCurrentPlaylist still returns the previous playlist.
              AudioService.onPlaylistLoaded(playlist);
              // currentPlaylist changes only on a successful load, so a failed load keeps the
              // previous one.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(FILENAME_INTENT_EXTRA,
                filename);
              broadcastIntent.putExtra(PLAYLIST_ID_INTENT_EXTRA,
                playlist.id);
              // The status stays FRESH, and the LOADED broadcast carries no status extra.
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // Carries whatever status loadPlaylist left, so receivers can tell STALE, NOT_FOUND
            // and ERROR_LOADING apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(NOT_LOADED_BROADCAST_INTENT);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(STATUS_INTENT_EXTRA,
              status.name());
            broadcastIntent.putExtra(FILENAME_INTENT_EXTRA,
              filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (EXPAND_INTENT_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the current playlist. Without one it broadcasts an error with neither
        // filename nor id.
        Playlist playlist = currentPlaylist, expandedPlaylist = null;
        if (playlist != null) {
          // Kept so the cancel and error broadcasts below can name the source playlist.
          String playlistId = playlist.id;
          // All four resource ids must be supplied, because a missing extra becomes 0 and is then
          // passed to getStringArray.
          int filesResId =
              intent.getIntExtra(FILES_RES_ID_INTENT_EXTRA, 0);
          int titlesResId =
              intent.getIntExtra(TITLES_RES_ID_INTENT_EXTRA, 0);
          int descriptionsResId =
              intent.getIntExtra(DESCRIPTIONS_RES_ID_INTENT_EXTRA, 0);
          int trackTypesResId =
              intent.getIntExtra(TRACK_TYPES_RES_ID_INTENT_EXTRA, 0);
          String filename =
              intent.getStringExtra(FILENAME_INTENT_EXTRA);
          // An empty filename turns off saving. A null filename with the flag set reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean shouldSaveExpandedPlaylist = "".equals(filename) ? false :
              intent.getBooleanExtra(SAVE_AFTER_EXPANDING_INTENT_EXTRA,
                  false);
          // A cancel that arrived before expansion returns without creating an expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander =
                  new Playlist.PlaylistExpander(playlist.id,
                      playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId),
                    titles = resources.getStringArray(titlesResId),
                    descriptions = resources.getStringArray(descriptionsResId),
                    trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the source's id, name, description, artwork, author
                // and homepage; only its tracks come from the resources.
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expander.homepage = playlist.homepage;
                expandedPlaylist = expander.addTracks(files,
                                                      titles,
                                                      descriptions,
                                                      trackTypes).build();
              }
            }
          }
          // A cancel during addTracks or build is checked before the expanded result is used.
          if (expander != null &&
              expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // As with loading, AudioService sees the expanded playlist before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(EXPANDED_BROADCAST_INTENT);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(PLAYLIST_ID_INTENT_EXTRA,
                expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached when no expanded playlist was produced, for example when getResources
            // returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // SAVED or ERROR_SAVING.
          if (shouldSaveExpandedPlaylist) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (SAVE_INTENT_ACTION.equals(action)) {
        // Set here, and set again inside savePlaylist when the playlist and filename are valid.
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist this ends in ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist,
                     intent.getStringExtra(FILENAME_INTENT_EXTRA));
      } else if (CANCEL_INTENT_ACTION.equals(action)) {
        // The cancel work happens in onStartCommand. Here the queued cancel intent does nothing.
        return;
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches work that an earlier
   * intent is still doing. cancelled is never reset, so later intents on this instance see it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null &&
        CANCEL_INTENT_ACTION.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf asks the system to stop the service, which then runs onDestroy and its cancel
      // checks.
      stopSelf();
    }
    // The cancel intent is still queued through the superclass, and onHandleIntent returns on it
    // without doing anything.
    return super.onStartCommand(intent, flags, startId);
  }
}
