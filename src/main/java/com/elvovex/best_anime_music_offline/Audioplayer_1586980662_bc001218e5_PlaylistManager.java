/*
 * Loads, expands and saves one playlist on the IntentService worker thread, then reports each
 * outcome as an in-process local broadcast. Every status change is also committed to private
 * shared preferences, so other components can poll it through the static helpers. A load reads a
 * file through Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from
 * four string-array resources plus the metadata of the static current playlist, then may save it.
 * Expand and save need a current playlist, set by an earlier successful load, expand or
 * setCurrentPlaylist. Cancel is handled as soon as the intent arrives, by setting a volatile flag
 * and cancelling the live loader or expander.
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

public class Audioplayer_1586980662_bc001218e5_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by the cancel action and never reset in this class. After a cancel, later
     * loads in the same service instance are reported as cancelled and later expands are refused.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance. Expand reads it as its source, and successful
     * loads and expands replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * The action and broadcast strings all begin with the prefix returned by getActionPrefix. The
     * extras below use a different prefix.
     */
    private static String ACTION_LOAD = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.action.LOAD";
    private static String ACTION_CANCEL = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.action.CANCEL";
    private static String ACTION_EXPAND = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.action.EXPAND";
    private static String ACTION_SAVE = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.action.SAVE";
    private static String BROADCAST_PLAYLIST_LOADED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_ERROR = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.broadcast.ERROR";
	private static final String SHARED_PREFERENCES_NAME = "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the enum constant's name().
	 */
	private static final String STATUS_SHARED_PREFENCE_KEY = "STATUS";
    private static final String EXTRA_FILENAME = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Always mirrors the last setStatus call. onDestroy reads it to decide whether a loader may be
     * cancelled.
     */
    private volatile PlaylistStatus status;

	/**
	 * Max age 0 means no age limit in loadPlaylist. An intent without this extra gets a one-day
	 * limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586980662_bc001218e5_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null and sets STALE when the file is too old. For example, with timestamp 1000, now
     * 5000 and max 3000, the age is 4000, which is more than 3000. A negative age, meaning the
     * timestamp is in the future, is also stale. If the loader ends up cancelled or failed without
     * an exception, it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The new loader is stored in the field before open so a cancel from the main thread can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
	            // Taken before open, so time spent opening does not count toward the age.
	            long nowMillisecs = System.currentTimeMillis();
	            loader.open(this, filename);
	            if (!loader.isCancelled() && !loader.isFailed()) {
	                long ageMillisecs = nowMillisecs - loader.timestamp;
	                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
	                    setStatus(PlaylistStatus.STALE);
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
	 * The string names the worker thread. The UNKNOWN status is set in memory only, not in
	 * preferences.
	 */
	public Audioplayer_1586980662_bc001218e5_PlaylistManager() {
    	super("Audioplayer_1586980662_bc001218e5_PlaylistManager");
    	status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
    	super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only pending or running loaders are marked
		// cancelled. A pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		// Only sets the state field; the worker sees it when it checks isCancelled after
	    		// open returns.
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
        }
		
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
		    expander.cancel();
	    }
	    
	    super.onDestroy();
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	   	// Cancel is handled here so it takes effect while another intent is still being processed
	   	if (intent != null) {
	   		String action =  intent.getAction();
	   		if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
		        if (expander != null) {
		        	expander.cancel();
		        }
                // stopSelf without a start id stops the service even with other intents queued,
                // and onDestroy then cancels any running expansion.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            
        	final String action =  intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		
        		String filename =  intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, which is one day.
                long maxAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A null or empty filename fails at once. The error broadcast leaves out the
                // filename when it is null.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	playlist = null;
                    broadcastError(filename, null);
                } else {
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Cancellation wins even if a playlist was read. A cancelled expander left
	                // over from an earlier expand also counts.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    
                    } else if (playlist == null) {
	                	// The status extra is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
	                	// when the loader failed without throwing.
	                	Intent message = new Intent();
	                	
	                	message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	message.addCategory(Intent.CATEGORY_DEFAULT);
	                	message.putExtra(EXTRA_STATUS, this.status.name());
	                	message.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(message);
	                    
	                } else {
	                    Intent message = new Intent();
	                    
	                    message.setAction(BROADCAST_PLAYLIST_LOADED);
	                    message.addCategory(Intent.CATEGORY_DEFAULT);
	                    // AudioService and the static field are updated before the broadcast, so
	                    // receivers that call getCurrentPlaylist get the new playlist.
	                    AudioService.onPlaylistLoaded(playlist);
	                    currentPlaylist = playlist;
	                    message.putExtra(EXTRA_FILENAME, filename);
	                    message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(message);
	                }
                }
	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
	        	// halfway through.
	        	Playlist sourcePlaylist = currentPlaylist;
	        	String currentPlaylistId;
	        	if (sourcePlaylist != null) {
	        		currentPlaylistId = sourcePlaylist.id;
	        		
                    // A missing extra gives id 0, so the caller must supply all four resource ids
                    // for getStringArray to find them.
                    int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
	                String filename =  intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, so if the flag is set savePlaylist then
	                // reports ERROR_SAVING.
	                boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                // An earlier cancel reports CANCELLED_EXPANDING with the source id. It returns
	                // at once, skipping the status checks below.
	                if (cancelled) {
	                	playlist = null;
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, sourcePlaylist.id);
	                    return;
	                
	                } else if (sourcePlaylist == null) {
                        playlist = null;
                    
                    } else {
	                	Resources res = getResources();
	                	if (res == null) {
                            playlist = null;
	                    } else {
	        	            // Stored in the field before addTracks so onStartCommand or onDestroy
	        	            // can cancel it while it runs.
	        	            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	        	            if (expander != null) {
	        	            	String[] tempV2Files = res.getStringArray(filesResId);
	        	            	String[] tempV2Titles = res.getStringArray(titlesResId);
	        	            	String[] tempV2Descriptions = res.getStringArray(descriptionsResId);
	        	            	String[] tempV2TrackTypes = res.getStringArray(trackTypesResId);
	        	            	
	        	            	// Only these four metadata fields are copied from the source
	        	            	// playlist.
	        	            	expander.description = sourcePlaylist.description;
	        	            	expander.album = sourcePlaylist.album;
	        	            	expander.artist = sourcePlaylist.artist;
	        	            	expander.artwork = sourcePlaylist.artwork;
	        	            	
	        	            	playlist = expander.addTracks(tempV2Files, tempV2Titles, tempV2Descriptions, tempV2TrackTypes).build();
	        	            
	        	            } else {
                                playlist = null;
                            }
	                	}
	                }
                
	                // Cancellation during addTracks() is reported as cancelled even if a playlist
	                // came back.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylistId);
                    
                    } else if (playlist == null) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, currentPlaylistId);
                    
                    } else {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    // Same order as a load: notify AudioService, replace the current playlist,
	                    // then broadcast.
	                    AudioService.onPlaylistExpanded(playlist);
	                    
	                    final Intent message = new Intent();
	                    message.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    message.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = playlist;
	                    message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(message);
	                    
	                    // The save runs after the expanded broadcast, so listeners get EXPANDED
	                    // and then a saved or error broadcast. The final status is SAVED or
	                    // ERROR_SAVING.
	                    if (saveExpandedPlaylist) {
	                        savePlaylist(playlist, filename);
                        }
                    }
                
                } else {
                    // Reached when there is no current playlist to expand. The error carries
                    // neither a filename nor an id.
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
	        
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename =  intent.getStringExtra(EXTRA_FILENAME);

	        	// Saves whatever the static current playlist holds. If it is null, this ends in
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
	            
	        } else if (ACTION_CANCEL.equals(action)) {
	            // do nothing
	        }
        }
    }
    
    /**
     * Wraps the playlist in a new loader and writes it to the file. While the status is SAVING,
     * onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        
        } else {
            setStatus(PlaylistStatus.SAVING);
        
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
    	Intent message = new Intent();
    	
    	message.setAction(BROADCAST_PLAYLIST_SAVED);
    	message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(message);
    }
    
    /**
     * The status name is always included. Filename and id are included only when non-null, so
     * receivers must read the status to tell which operation failed.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent message = new Intent();
    	
    	message.setAction(BROADCAST_ERROR);
    	message.addCategory(Intent.CATEGORY_DEFAULT);
    	message.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		message.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
        broadcastManager.sendBroadcast(message);
    }
    
    /**
     * In every branch this runs before the matching broadcast, so a receiver that calls getStatus
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        putStatus(STATUS_SHARED_PREFENCE_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. That blocks only the worker thread and makes the
				// value readable as soon as it returns.
				editor.commit();
			}
		}
	}

	/**
	 * Shared across instances and threads with no synchronization.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN until the first setStatus has run. valueOf relies on the stored value always
	 * being a name() written by putStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_SHARED_PREFENCE_KEY)) {
				result = PlaylistStatus.valueOf(pref.getString(STATUS_SHARED_PREFENCE_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * Matches every action and broadcast string but not the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_bc001218e5.PlaylistManager.";
	}

	/**
	 * Reads the committed status, so a LOADING or EXPANDING written before the process ended still
	 * reads as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}

	/**
	 * True while a save or an expansion is the last committed status. This includes the save step
	 * that can follow an expansion.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
}
