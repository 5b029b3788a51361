/*
 * Loads, expands and saves one playlist in the background, driven by intents whose action is the
 * prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL. onHandleIntent takes LOAD,
 * EXPAND and SAVE one at a time on the worker thread. Each step goes through setStatus, which
 * updates the volatile field and the shared-preferences copy that the static getStatus helpers
 * read from any context. The result is kept in the static currentPlaylist, which EXPAND and SAVE
 * read, so a LOAD or setCurrentPlaylist must come first for them to succeed. Outcomes go out as
 * local broadcasts carrying filename, playlist id or status extras.
 */
package com.elvovex.best_anime_music_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elvovex.best_anime_music_offline.Playlist.PlaylistExpander;
import com.elvovex.best_anime_music_offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService: onHandleIntent runs queued intents one at a time on a single worker thread,
 * while onStartCommand runs on the main thread. That is why these fields are volatile.
 */
public class Audioplayer_1586980662_3fcb1cae14_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last setStatus value for this instance and is what broadcasts report; a new
	 * instance starts at UNKNOWN even if preferences still hold an older status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader of the job in progress or the last one; onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Written only by EXPAND and never reset to null; LOAD also checks it, so a cancelled expander
	 * from an earlier job makes a later LOAD report CANCELLED_LOADING.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	/**
	 * Set in onCreate, before any intent is handled; every broadcast goes through it, so receivers
	 * must be registered with the same local manager in this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by every instance of this service and survives after the service
	 * stops. EXPAND and SAVE both work from it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Static so activities can build matching action names without an instance; suffixes such as
	 * action.LOAD and broadcast.PLAYLIST_LOADED are appended to it.
	 */
	public static String getActionPrefix() {
		return "com.elvovex.best_anime_music_offline.Audioplayer_1586980662_3fcb1cae14.PlaylistManager.";
	}

	/**
	 * Builds an intent to load a playlist.
	 * 
	 * @param context The context to use
	 * @param filename The playlist filename
	 * @return The intent
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// The class is set explicitly, so the intent reaches this service whatever other
		// components declare the same action.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1586980662_3fcb1cae14_PlaylistManager.class);
		intent.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the age check, so this intent always loads. If the extra were
		// absent, onHandleIntent would fall back to one day.
		intent.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the specified playlist
	 * 
	 * @param filename The playlist's filename
	 * @param maxAgeMillis The maximum age of the playlist. If the playlist is older, it won't be loaded.
	 *        Set to 0 for always load.
	 * @return The playlist
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// Stays null on every path but a fresh read, which is how onHandleIntent tells success
		// from failure.
		Playlist playlist = null;
		// Kept in the field, not a local, so a CANCEL handled on the main thread can reach this
		// loader while open runs.
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Time is taken before the open. Example: timestamp 1,000 and time 86,401,001 give
				// age 86,400,001, which is over one day, so the status is STALE. A negative age,
				// from a timestamp in the future, is also STALE unless maxAgeMillis is 0 or less.
				long time = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled or failed open sets no status here and returns null. The status
				// stays as the caller last set it.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = time - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// read may still throw IOException, caught below as ERROR_LOADING, and
						// FRESH is set only after it returns.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieves the current playlist status
	 * 
	 * @param context The context to use when retrieving status from shared preferences
	 * @return The playlist status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// The result when the file has no STATUS entry yet, as before the first setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.elvovex.best_anime_music_offline.Audioplayer_1586980662_3fcb1cae14.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text names no constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Retrieves whether the current playlist is expanding
	 * 
	 * @param context The context to use when retrieving status from shared preferences
	 * @return True if expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves whether the current playlist is being loaded or expanding
	 * 
	 * @param context The context to use when retrieving status from shared preferences
	 * @return True if loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves whether the current playlist is being saved or expanding
	 * 
	 * @param context The context to use when retrieving status from shared preferences
	 * @return True if saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist The playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets an activity supply the source for a later EXPAND or SAVE without a LOAD; nothing is
		// broadcast or persisted.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist
	 * 
	 * @param playlist The playlist to save
	 * @param filename The playlist's filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename is reported through the error broadcast. A null filename is
		// left out of that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a LOAD, so a CANCEL during the save reaches this save's
		// loader rather than an old one.
		playlistLoader = new PlaylistLoader(playlist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				// SAVED is committed before the broadcast, so a receiver calling getStatus already
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public Audioplayer_1586980662_3fcb1cae14_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1586980662_3fcb1cae14_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onHandleIntent would only reach it after the current job
		// ends. The intent is still queued by super and ignored there.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing shown resets this, so later LOAD and EXPAND intents handled by this same
				// instance also report cancelled.
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// When the service stops, onDestroy repeats the cancellation for a loader or
				// expander that is still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Persisted first, so isLoadingOrExpanding is already true while the filename is
				// checked and read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;

				// A missing or empty filename fails before any file access; a null one is then
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a successful load: a FRESH status is overwritten with
					// CANCELLED_LOADING.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// AudioService is told before currentPlaylist changes and before
								// receivers get PLAYLIST_LOADED.
								AudioService.onPlaylistLoaded(playlist);
								// Only a successful, uncancelled load replaces the shared
								// playlist; failures leave the previous one in place for EXPAND
								// and SAVE.
								currentPlaylist = playlist;
								broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status so receivers can tell STALE, NOT_FOUND and
							// ERROR_LOADING apart. It can also still be LOADING after a failed
							// open.
							broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Set before the source check, so even an EXPAND that fails at once passes through
				// EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				// Works from a snapshot of the static field.
				Playlist source = currentPlaylist;
				String sourcePlaylistId = null;

				Playlist playlist = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// sourcePlaylistId is still null here, so this error carries neither filename
					// nor id.
					broadcastError(null, sourcePlaylistId);
				} else {
					sourcePlaylistId = source.id;
					
					// All four ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id with no array, and nothing here catches it.
					int filesResourceId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This flag is checked only before building; a CANCEL that arrives while
					// tracks are added calls cancel on the expander, and the isCancelled check
					// after building handles it.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returning here skips the save even when SAVE_AFTER_EXPANDING was set.
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander starts from the source's id and name, and the four
							// metadata fields copied below keep the expanded list described like
							// its source.
							playlistExpander = new PlaylistExpander(source.id, source.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								playlistExpander.description = source.description;
								playlistExpander.artwork = source.artwork;
								playlistExpander.author = source.author;
								playlistExpander.category = source.category;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may also be left over from an earlier request
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// As with LOAD, AudioService hears of the new playlist before the shared
						// field and receivers do.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source in currentPlaylist, so a
							// later SAVE or EXPAND works on it.
							currentPlaylist = playlist;
							broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the final status is
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when no playlist was built, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for missing input.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds when this intent is handled, which may come
				// from a LOAD, an EXPAND or setCurrentPlaylist.
				final String filename = intent.getStringExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand()
				// Do nothing here
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so the write can finish. An expander is
		// cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Uses the same preferences file name as getStatus; changing one without the other leaves
	 * getStatus reading UNKNOWN.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.elvovex.best_anime_music_offline.Audioplayer_1586980662_3fcb1cae14.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The constant's name is stored and getStatus turns it back with valueOf, so
				// renaming a constant breaks reading values stored earlier.
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts, and the stored copy serves getStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Carries only the filename, with no playlist id or status.
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must come before each broadcastError call.
		broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.STATUS", status.name());
		// A null filename or id is left out, so receivers must treat both extras as optional; LOAD
		// and SAVE errors carry the filename, EXPAND errors the id.
		if (filename != null) {
			broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.elvovex.best_anime_music_offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
