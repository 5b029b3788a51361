/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. A load reads a playlist file and checks its age;
 * on success it hands the playlist to AudioService and stores it in the static currentPlaylist. An
 * expand builds a larger playlist from that current one plus four string-array resources, and can
 * then save it. A save writes the current playlist to a file. Every state change goes through
 * setStatus, which also persists the status so other components can poll it through readStatus and
 * the is* helpers.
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

public class Audioplayer_1586980662_410ee58956_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_410ee58956.PlaylistManager.";
	static final String EXTRA_PREFIX  = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.";
	
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread running onHandleIntent assigns these, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; broadcastError reads it, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives a single service instance; EXPAND and SAVE both start from
	 * it, so a successful LOAD or a call to setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist; 

	public Audioplayer_1586980662_410ee58956_PlaylistManager() {
		super(Audioplayer_1586980662_410ee58956_PlaylistManager.class.getSimpleName());
	}

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so the file is read
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586980662_410ee58956_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	/**
	 * Returns null unless the file opens and passes the age check. With maxAgeMillis of 86400000
	 * and a file stamped two days ago, age is 172800000, so the file is marked STALE and not read.
	 * A timestamp in the future gives a negative age and is also STALE, unless maxAgeMillis is 0
	 * or less. If open leaves the loader cancelled or failed, no status is set here and the
	 * caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// try to load the playlist from a file
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(Audioplayer_1586980662_410ee58956_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(Audioplayer_1586980662_410ee58956_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    /**
     * Returns UNKNOWN until putStatus has written a value. valueOf throws IllegalArgumentException
     * for a stored string that is not an enum name, which putStatus avoids by writing
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_410ee58956.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Updates both the in-memory field and the persisted copy, so pollers using readStatus see the
	 * same value that broadcastError sends.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences("com.elvovex.best_anime_music_offline.Audioplayer_1586980662_410ee58956.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs on this worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * A null or empty playlist or filename, or a failed save, ends in ERROR_SAVING and an error
	 * broadcast. Success sets SAVED, broadcasts the filename and returns early so the error path
	 * is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audioplayer_1586980662_410ee58956_PlaylistManager.this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(status);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1586980662_410ee58956_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1586980662_410ee58956_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name, so the status must be set before calling; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1586980662_410ee58956_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1586980662_410ee58956_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audioplayer_1586980662_410ee58956_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(Audioplayer_1586980662_410ee58956_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctxWrap) {
		return readStatus(ctxWrap) == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a running expand makes all
	 * three checks return true.
	 */
	static boolean isLoading(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress can finish; a pending or
		// running load is marked cancelled, and a pending or running expand is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		boolean expandAfterLoad = false;
		// one day
		long maxAgeMillis = 86400000L;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a CANCEL can arrive through onStartCommand while
				// loadPlaylist runs; cancellation takes priority over a loaded playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING); 
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent newIntent = new Intent();
					if (newIntent != null) {
						if (playlist != null) {
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							AudioService.onPlaylistLoaded(playlist);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
					return;
				} else {
					Intent newIntent = new Intent();
					if (newIntent != null) {
						// Sent for STALE, NOT_FOUND or ERROR_LOADING, or with LOADING when the
						// loader was cancelled or failed on open; receivers tell these apart by
						// EXTRA_STATUS.
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Absent ids read as 0, so callers must supply all four array resource ids;
					// the four arrays are passed together to addTracks.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so only the boolean extra decides;
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					expandAfterLoad = !"".equals(filename);
					expandAfterLoad = expandAfterLoad && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								expander.source = sourcePlaylist.source;
								expander.format = sourcePlaylist.format;
								expander.category = sourcePlaylist.category;
								expander.options = sourcePlaylist.options;
								playlist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Expander cancellation comes from onStartCommand or onDestroy on another
					// thread, so it is checked after build and wins over the built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							if (newIntent != null) {
								newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						}
						// Saving runs after the EXPANDED broadcast, so receivers learn of the
						// expanded playlist before SAVED or a save error.
						if (expandAfterLoad) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist; a null current playlist still ends in
				// ERROR_SAVING with the requested filename.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// we handle the cancellation in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the load or
		// expand already running instead of waiting behind it. Nothing in this class resets
		// cancelled, so intents still queued for this instance also see it set.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// trigger cancellation of loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				// trigger cancellation of expanding
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
