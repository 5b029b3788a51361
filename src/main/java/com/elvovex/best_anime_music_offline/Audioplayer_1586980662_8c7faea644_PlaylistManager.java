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
 * An IntentService which manages loading, saving, and expanding playlists.
 */
public class Audioplayer_1586980662_8c7faea644_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * IntentService worker thread, and both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader; // The object used to load or save a playlist, if this.status is LOADING or SAVING.
	private volatile Playlist.PlaylistExpander expander; // The object used to expand a playlist, if this.status is EXPANDING.
	
	private volatile boolean cancelled; // set to true if a request to cancel the current loading or expanding task has been received.
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist(); it lasts only as long as the process.
	 */
	private static Playlist currentPlaylist;
	
	private static final String SHARED_PREFS_NAME = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager"; // for saving status to persistent storage
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	
	public static final String EXTRA_STATUS = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.STATUS"; // extra whose value is this.status
	public static final String EXTRA_FILENAME = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.FILENAME"; // filename of the playlist
	public static final String EXTRA_PLAYLIST_ID = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID"; // ID of the playlist
	
	private LocalBroadcastManager broadcastManager;
	
	public static final String ACTION_LOAD = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID"; // resource string array ID of the files we need to expand 
    public static final String EXTRA_TITLES_RES_ID = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID"; // resource string array ID of the track titles we need to expand 
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // resource string array ID of the track descriptions we need to expand 
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // resource string array ID of the track type definitions we need to expand
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // if true, saves the expanded playlist to the filename given by EXTRA_FILENAME 

    public Audioplayer_1586980662_8c7faea644_PlaylistManager() {
		super("Audioplayer_1586980662_8c7faea644_PlaylistManager");
	}
	
	/**
	 * Creates an intent which loads the given playlist file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586980662_8c7faea644_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file is used
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	protected void onHandleIntent(Intent intent) {
		// Request was received to perform some work using the given intent.  Block until that work is complete.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Load or re-load the playlist file specified by the intent.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 86400000 ms = 24 * 60 * 60 * 1000. It applies only when the intent carries no
	        	// EXTRA_MAX_AGE_MILLISECS.
	        	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // default: playlist "freshness timeout" = 24 hours.

	        	Playlist returnVal;
	        	if ((playlistFilename == null) || ("".equals(playlistFilename))) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(playlistFilename, /*playlistID*/ null);
	        		return;
	        	}
	        	
	        	returnVal = loadPlaylist(playlistFilename, maxAgeMilliseconds);
	        	
	        	
	        	// Cancellation wins over a successful load: a playlist returned after a cancel is
	        	// dropped, and currentPlaylist is left as it was.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(playlistFilename, /*playlistID*/ null);
	        		return;
	        	} else if (returnVal != null) {
	        		onPlaylistLoaded(returnVal, playlistFilename);
	        		return;
	        	} else {
	        		onPlaylistNotLoaded(playlistFilename);
	        		return;
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Expand the playlist currently stored in currentPlaylist.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	String playlistID = null;
	        	Playlist newPlaylist;
	        	
	        	final Playlist oldPlaylist = getCurrentPlaylist();
	        	if (oldPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(/*playlistFilename*/ null, /*playlistID*/ null);
	        		return;
	        	} else {
	        		playlistID = oldPlaylist.id;
	        	}
	        	
	        	// EXPANDING:
	        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String[] fileList;
	        	String[] titleList;
	        	String[] descriptionsList;
	        	String[] trackTypeDefsList;
	        	final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
	        	// This only excludes an empty name. A null filename with the flag set still
	        	// reaches savePlaylist, which answers with ERROR_SAVING.
	        	final boolean saveAfterExpanding = ((!"".equals(filenameToSaveTo)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
	        	
	        	// See if the request to expand the playlist has been cancelled
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(/*playlistFilename*/ null, oldPlaylist.id); // oldPlaylist cannot be null at this point because we have already checked for null above.
	        		return;
	        	}

	        	newPlaylist = null;
	        	if (oldPlaylist != null) {
		        	Resources resources = getResources();
		        	if (resources != null)
		        	{
			        	// The expander is stored in the field before the long addTracks() call, so a
			        	// cancel arriving through onStartCommand can reach it while it runs.
			        	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
			        	if (expander != null)
			        	{
			        		fileList = resources.getStringArray(filesResId);
		    	        	titleList = resources.getStringArray(titlesResId);
		    	        	descriptionsList = resources.getStringArray(descriptionsResId);
		    	        	trackTypeDefsList = resources.getStringArray(trackTypesResId);
		    	        	// Copy the playlist header values into the expander.
		    	        	final Playlist.PlaylistExpander playlistExpander = expander;
		    	        	playlistExpander.description = oldPlaylist.description;
		    	        	playlistExpander.version = oldPlaylist.version;
		    	        	playlistExpander.author = oldPlaylist.author;
		    	        	playlistExpander.createdAt = oldPlaylist.createdAt;
		    	        	newPlaylist = playlistExpander.addTracks(fileList, titleList, descriptionsList, trackTypeDefsList).build();
			        	}
		        	}
	        	}
	        	
	        	// Checked after addTracks() returns, so a cancel during expansion discards the result
	        	// even when it is non-null.
	        	if ((expander != null) && (expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistID);
	        		return;
	        	}
	        	if (newPlaylist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		
	        		AudioService.onPlaylistExpanded(newPlaylist);
	        		
	        		// Regardless of whether we will automatically save it to a file, notify the UI thread that the operation of expanding the playlist is complete.
	        		onPlaylistExpanded(newPlaylist);
	        		
	        		// Finally, save this file immediately if requested to do so.
	        		if (saveAfterExpanding) {
	        			// Saving moves the status on from EXPANDED to SAVING and then SAVED or
	        			// ERROR_SAVING, so readers of getStatus see the save result rather than
	        			// EXPANDED.
	        			savePlaylist(newPlaylist, filenameToSaveTo);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistID);
	        	}
	        	
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	// Save the current playlist.
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves the static current playlist. If none has been loaded or expanded,
	        	// savePlaylist reports ERROR_SAVING.
	        	final Playlist playlist = getCurrentPlaylist();
	        	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(playlist, playlistFilename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand().
		    }
    	}
	}

	/**
	 * The status is also written to SharedPreferences so that static helpers such as getStatus can
	 * read it from any component. commit() writes synchronously, which is acceptable here because
	 * this runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	/**
	 * EXTRA_STATUS comes from the current status, so callers must call setStatus with the error
	 * kind before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Returns the latest saved playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// The "default case" of PlaylistStatus.UNKNOWN is only going to occur if no status had previously been saved.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs;
		// The name must match the one used in saveStatus.
		sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(PREFS_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant, for example after a constant is renamed.
				returnValue = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns the prefix used in building Action strings and/or values to put into Intent extras.
	 */
	public static String getActionPrefix()
	{
		// The ACTION_ and BROADCAST_ strings begin with this prefix. The EXTRA_ keys do not.
		return "com.exampledev.best_anime_music_offline.Audioplayer_1586980662_8c7faea644.PlaylistManager.";
	}

	/**
	 * Notifies the client that this app has finished expanding the playlist previously stored in the field currentPlaylist.
	 * One possible clean-up action would be to dismiss any progress dialog that's currently open.  
	 */
	private void onPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast, so receivers that call
			// getCurrentPlaylist see the new one.
			Audioplayer_1586980662_8c7faea644_PlaylistManager.setCurrentPlaylist(newPlaylist);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns true if this app is currently expanding the current playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
	 * created.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		if ((newPlaylist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, /*playlistID*/ null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader, so onStartCommand and onDestroy then act on this
			// save's loader.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, /*playlistID*/ null);
				}
				
			}
		}
	}

	/**
	 * Returns true if this app is currently either loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if this app is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Loads the playlist stored in the specified file.
	 * 
	 * @return The playlist (with track info) stored in the file 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null when loading is cancelled or fails, when the file is stale, missing or
		// unreadable. On cancel or failure the status is left as it was set by the caller.
		Playlist returnValue = null;
   		long currentTime;
		long age = 0;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before open, so time spent loading does not count toward
				// the age.
				currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return returnValue; // cancelled or loading failed
				}
				// Example: timestamp 1,000, current time 90,000,000 and max 86,400,000 give an age
				// of 89,999,000, which is over the max, so the status becomes STALE.
				age = currentTime - loader.timestamp;
				// A max age of zero or less skips the check. A negative age means the timestamp is
				// in the future, and it counts as stale.
				if (maxAgeMilliseconds > 0) {
					if ((age < 0) || (age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return returnValue;
					}
				}
				
				returnValue = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// The playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Notifies the client that this app has finished loading the given playlist into currentPlaylist.
	 * One possible clean-up action would be to dismiss any progress dialog that's currently open.
	 */
	private void onPlaylistLoaded(Playlist playlist, String filename) {
		Intent localIntent;
		if (playlist != null) {
			localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			AudioService.onPlaylistLoaded(playlist);
			Audioplayer_1586980662_8c7faea644_PlaylistManager.setCurrentPlaylist(playlist);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	/**
	 * Notifies the client that this app was unable to load a playlist from the given file.
	 */
	private void onPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells the receiver why loading failed, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Notifies the client that this app has finished saving the given playlist to a file.
	 * One possible clean-up action would be to dismiss any progress dialog that's currently open.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Returns the playlist that this app is currently using (loaded, expanded, or saved).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left untouched, so an in-progress save is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see if the request is to cancel the current loading or expanding task.
		// If so, then set this.cancelled to true.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Nothing here resets this flag. Once set, every later request handled by this service
			// instance sees it as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
