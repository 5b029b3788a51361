/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can read progress from any
 * ContextWrapper. A loaded or expanded playlist goes to AudioService and then into a static field
 * that callers share through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is acted
 * on in onStartCommand, on the main thread, so it can flag a loader or expander that
 * onHandleIntent is still running; onHandleIntent checks those flags after each long step.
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
 * An IntentService subclass for loading, expanding, and saving
 * playlists in the background.
 */
public class Audioplayer_1586980662_ea4206b5cd_PlaylistManager extends IntentService {
	// Keys into the SharedPreferences used to persistently store
	// the status of the current playlist.
	private static final String STATUS_KEY = "STATUS";
	
	// Actions that may be sent to a PlaylistManager via an Intent.
	public static final String ACTION_LOAD =
			getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND =
			getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
			getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
			getPackagePrefix() + "action.CANCEL";
	
	// Broadcasts that this service may send
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Extra data identifiers
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
			"com.example.best_anime_music_offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.example.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.example.best_anime_music_offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
			"com.example.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.example.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read only by the EXPAND action, and only when EXTRA_FILENAME is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// This is the current playlist.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Holds the value most recently passed to setStatus; broadcasts copy its name into
	 * EXTRA_STATUS, so the status must be set before a broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; the same field holds the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The simple class name becomes the name of the IntentService worker thread.
	 */
	public Audioplayer_1586980662_ea4206b5cd_PlaylistManager() {
		super(Audioplayer_1586980662_ea4206b5cd_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * With an intent created by this method, the playlist manager
	 * will load the specified playlist without checking its age,
	 * and then send a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 * @param context Context object used to send the intent.
	 * @param filename The full path for the file where the
	 * 		playlist is stored on the device.
	 * @return Intent to be passed to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audioplayer_1586980662_ea4206b5cd_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads a playlist object from the file system.
	 * @return A Playlist object if this method succeeds, null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field rather than a local so onStartCommand can cancel it while open or
		// read is running.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the open, so time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If open returns with the loader cancelled or failed, no status is set here, so
				// the status stays LOADING and null is returned.
				if(!loader.isCancelled() && !loader.isFailed()) {
					// The playlist is valid at this point.  Check the date.
					long diff = now - loader.timestamp;
					// With the default max age of 86400000 and a timestamp 90000000 ms before now,
					// diff exceeds maxAge and the file is STALE; a timestamp in the future gives a
					// negative diff and is also stale unless maxAge is 0 or less.
					if(maxAge <= 0 || diff >= 0 && diff <= maxAge) {
						// The playlist is fresh.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The playlist is stale.  Return null.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; the preference file name must match the one
	 * used in saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus plistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(
				"com.example.best_anime_music_offline.Audioplayer_1586980662_ea4206b5cd.PlaylistManager",
				Context.MODE_PRIVATE);
		if(p != null) {
			if(p.contains(STATUS_KEY)) {
				String value = p.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name of PlaylistStatus.
				plistStatus = PlaylistStatus.valueOf(value);
			}
		}
		return plistStatus;
	}
	
	/**
	 * Called from the static initialisers of the action and broadcast constants; it returns a
	 * literal, so the order of static initialisation does not matter.
	 */
	public static String getPackagePrefix() {
		return "com.example.best_anime_music_offline.Audioplayer_1586980662_ea4206b5cd.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is still passed to broadcastError, which then leaves EXTRA_FILENAME out.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// While saving, status is SAVING, which stops onDestroy from cancelling this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is set before the write, so a broadcast sent right after this call reports the new
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(
				"com.example.best_anime_music_offline.Audioplayer_1586980662_ea4206b5cd.PlaylistManager",
				Context.MODE_PRIVATE);
		if(p != null) {
			SharedPreferences.Editor e = p.edit();
			if(e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, blocking the worker thread, so readStatus in
				// another component sees the value once setStatus returns.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String plistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if(plistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, plistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, because every broadcast path uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only a load or expansion is cancelled when the
		// service is torn down.
		if(status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String intentData = intent.getAction();
			if(ACTION_LOAD.equals(intentData)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading returns, so a playlist that was read is discarded if a
					// cancel arrived meanwhile.
					if(cancelled || (loader != null
							&& loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancel this operation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader; receivers
					// tell these apart by EXTRA_STATUS.
					if(playlist == null) {
						// Send notification that the specified playlist
						// could not be loaded.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					} else {
						// Broadcast that the new playlist has been loaded.
						if(playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService gets the playlist before the static field is updated
							// and before the broadcast is sent.
							AudioService.onPlaylistLoaded(playlist);
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(intentData)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					String oldId = currentPlaylist.id;
					// Get the Intent's extras.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets save be true; savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Do the expansion.
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expanded playlist keeps the current id and name, and the
							// following lines copy description, category, author and artwork over.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions =
										resources.getStringArray(
												descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Carry the playlist's details over to
								// the expander.
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								// Actually do the expansion.
								expandedPlaylist = expander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel takes priority over any result the expander produced.
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast that the playlist has been expanded.
						if(expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Qualified with the class name because the local variable shadows the
							// static field.
							Audioplayer_1586980662_ea4206b5cd_PlaylistManager.currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// If desired, write the expanded playlist out to
						// the specified file.
						if(save) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// The expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					// No current playlist, so neither a filename nor an id is sent with the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(intentData)) {
				// Saves whatever is in the static field at this moment; savePlaylist reports
				// ERROR_SAVING if it is null.
				setStatus(PlaylistStatus.SAVING);
				// Get the current playlist and save its current state.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(intentData)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Cancel the expansion or loading task that is running.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing when it
		// reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
