/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist file,
 * EXPAND builds a larger playlist from string-array resources, and SAVE writes the current
 * playlist to a file, each reporting its outcome through local broadcasts. Requests are handled
 * one at a time on the worker thread, except CANCEL, which onStartCommand applies at once on the
 * main thread. Status is held both in a volatile field and in private SharedPreferences, so the
 * static helpers can query it without a service instance. The static current playlist is shared
 * with other classes: SAVE and EXPAND read it, and a successful load or expand replaces it.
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

public class Audioplayer_1586980662_7ac55c54f9_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; it is replaced only by sendLoadedBroadcast and
   * sendExpandedBroadcast, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by CANCEL on the main thread and read by the worker thread; a new service instance starts
   * with it false.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread creates the loader while onStartCommand and onDestroy on
   * the main thread may cancel it.
   */
  private volatile Playlist.PlaylistLoader fileLoader;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the persisted STATUS value and supplies the STATUS extra of error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audioplayer_1586980662_7ac55c54f9_PlaylistManager()
  {
    super("Audioplayer_1586980662_7ac55c54f9_PlaylistManager");
    // Only the field is set here; the persisted value from an earlier instance stays visible to
    // loadStatus until the first setStatus.
    status = PlaylistStatus.UNKNOWN;
  }
  
  public static String getIntentPrefix()
  {
    // The action and broadcast names used below begin with this prefix; the extra keys do not.
    return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status, so the answer reflects the last setStatus of any instance, even
   * after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when no status was ever saved; PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
    PlaylistStatus type = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && 
      (prefs.contains("STATUS"))) {
      String playerStatusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      type = PlaylistStatus.valueOf(playerStatusName);
    }
    
    return type;
  }
  

  /**
   * Max age 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0), so the
   * file loads whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.action.LOAD", null, context, Audioplayer_1586980662_7ac55c54f9_PlaylistManager.class);
    intent.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every send method uses this broadcaster, so broadcasts depend on onCreate having run first.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so a cancel takes effect while earlier work is still
    // running instead of waiting behind it in the queue.
    if ((intent != null) && ("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (fileLoader != null)
        fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.action.LOAD".equals(action)) {
        // Persisting LOADING first makes isLoadingOrExpanding true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        
        String playlistFile = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
        // Without the extra, the default age limit is 86400000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((playlistFile == null) || ("".equals(playlistFile))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(playlistFile, null);
          return;
        }
        
        Playlist newPlaylist = loadPlaylist(playlistFile, maxAgeMillis);
        // Cancellation is checked before the result. A cancelled load sends an ERROR broadcast
        // with CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left
        // unchanged.
        if ((cancelled) || ((fileLoader != null) && (fileLoader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(playlistFile, null);
        }
        else if (newPlaylist != null) {
          sendLoadedBroadcast(playlistFile, newPlaylist);
        } else {
          // The status from loadPlaylist explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
          // If the loader only reported isFailed(), the status is still LOADING.
          sendNotLoadedBroadcast(playlistFile);
        }
      } else if ("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Snapshot of the shared field, so later changes to currentPlaylist do not affect this
        // expansion.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        // Kept for the error broadcasts sent after expansion.
        String playlistId = playlistToExpand.id;
        

        int filesResId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String playlistFile = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
        // Saving follows only when SAVE_AFTER_EXPANDING is true and the file name is not empty;
        // savePlaylist itself also rejects a null name.
        boolean needToSaveAfterExpanding = (!"".equals(playlistFile)) && 
          (intent.getBooleanExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist newPlaylist;
        // Handles a cancel that arrived before expansion began; no broadcast of a result follows.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistToExpand.id);
          newPlaylist = null;
          return;
        }
        else if (playlistToExpand != null) {
          Resources res = getResources();
          if (res != null)
          {
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // Shuffle, continuous, repeat mode and current index are copied, so the expanded
              // playlist keeps the playback settings and position.
              expander.shuffle = playlistToExpand.shuffle;
              expander.continuous = playlistToExpand.continuous;
              expander.repeatMode = playlistToExpand.repeatMode;
              expander.currentIndex = playlistToExpand.currentIndex;
              // The four resource arrays are handed to addTracks together, and build() produces a
              // new playlist; the original is not modified here.
              newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              newPlaylist = null;
            }
          }
          else
          {
            newPlaylist = null;
          }
        }
        else {
          newPlaylist = null;
        }
        // The expander's cancel flag wins over a built playlist, so a cancel during addTracks
        // still reports CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService is told before the broadcast, and currentPlaylist is replaced inside
          // sendExpandedBroadcast, so receivers see the expanded playlist.
          AudioService.onPlaylistExpanded(newPlaylist);
          sendExpandedBroadcast(newPlaylist);
          
          if (needToSaveAfterExpanding) {
            // The save runs after the EXPANDED broadcast, moving status on to SAVING and then
            // SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, playlistFile);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      } else if ("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        // If no playlist is current, savePlaylist ends in ERROR_SAVING and an error broadcast.
        Playlist playlistToSave = currentPlaylist;
        String playlistFile = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, playlistFile);
      } else if ("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  

  /**
   * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
   * age test; otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    fileLoader = new Playlist.PlaylistLoader();
    if (fileLoader != null) {
      try
      {
        // The time is read before open, so the time spent opening the file does not count toward
        // its age.
        long currentTimeMillis = System.currentTimeMillis();
        fileLoader.open(this, playlistFile);
        if ((!fileLoader.isCancelled()) && (!fileLoader.isFailed())) {
          long dateSaved = fileLoader.timestamp;
          long diff = currentTimeMillis - dateSaved;
          // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms earlier, diff exceeds
          // the limit, so the result is STALE. A timestamp in the future gives a negative diff and
          // is stale as well.
          if ((maxAgeMillis > 0L) && (
            (diff < 0L) || (diff > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          

          // The body is read only after the age test passes, and FRESH is set only once read()
          // returns.
          playlist = fileLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Before broadcasting, this notifies AudioService and replaces currentPlaylist, so receivers
   * calling getCurrentPlaylist get the new one. Status stays FRESH from loadPlaylist.
   */
  private void sendLoadedBroadcast(String playlistFile, Playlist newPlaylist)
  {
    if (newPlaylist != null) {
      Intent intentLoaded = new Intent();
      intentLoaded.setAction("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
      AudioService.onPlaylistLoaded(newPlaylist);
      currentPlaylist = newPlaylist;
      intentLoaded.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", playlistFile);
      intentLoaded.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
      broadcaster.sendBroadcast(intentLoaded);
    }
  }
  
  private void sendNotLoadedBroadcast(String playlistFile) {
    Intent intentNotLoaded = new Intent();
    intentNotLoaded.setAction("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    intentNotLoaded.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS", status.name());
    intentNotLoaded.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", playlistFile);
    broadcaster.sendBroadcast(intentNotLoaded);
  }
  
  private void sendExpandedBroadcast(Playlist newPlaylist) {
    if (newPlaylist != null) {
      Intent intentExpanded = new Intent();
      intentExpanded.setAction("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = newPlaylist;
      intentExpanded.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
      broadcaster.sendBroadcast(intentExpanded);
    }
  }
  
  /**
   * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow either extra to
   * be missing; EXPAND errors carry only the id.
   */
  private void sendErrorBroadcast(String playlistFile, String playlistId) {
    Intent intentError = new Intent();
    intentError.setAction("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.broadcast.ERROR");
    intentError.addCategory(Intent.CATEGORY_DEFAULT);
    intentError.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS", status.name());
    if (playlistFile != null) {
      intentError.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", playlistFile);
    }
    if (playlistId != null) {
      intentError.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intentError);
  }
  
  /**
   * The field and the preferences are updated together; commit() writes synchronously, so the
   * static helpers see the new status once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusToPrefs("STATUS", status);
  }
  
  /**
   * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING; success returns
   * early, and any IOException falls through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String playlistFile) {
    if ((playlist != null) && (playlistFile != null) && (!"".equals(playlistFile))) {
      setStatus(PlaylistStatus.SAVING);
      
      // The saving loader replaces fileLoader, so onDestroy sees it together with the SAVING
      // status and leaves it alone.
      fileLoader = new Playlist.PlaylistLoader(playlist);
      if (fileLoader == null) {
        return;
      }
      try {
        fileLoader.save(this, playlistFile);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(playlistFile);
        
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(playlistFile, null);
  }
  
  private void sendSavedBroadcast(String playlistFile)
  {
    Intent intentSaved = new Intent();
    intentSaved.setAction("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
    intentSaved.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", playlistFile);
    broadcaster.sendBroadcast(intentSaved);
  }
  
  private void saveStatusToPrefs(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_7ac55c54f9.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onDestroy()
  {
    // While status is SAVING, destroying the service leaves the loader running; any other pending
    // or running loader is cancelled.
    if ((status != PlaylistStatus.SAVING) && 
      (fileLoader != null) && ((fileLoader.isPending()) || (fileLoader.isRunning()))) {
      fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whenever it is pending or running, whatever the
    // status.
    if ((expander != null) && (
      (expander.isPending()) || (expander.isRunning())))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
}
