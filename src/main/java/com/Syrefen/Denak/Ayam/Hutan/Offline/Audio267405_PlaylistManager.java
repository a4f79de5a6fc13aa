/*
 * Runs as an IntentService that handles load, expand and save requests for a playlist one at a
 * time on a worker thread, and reports each outcome through broadcasts. LOAD reads a cache file
 * through a PlaylistLoader and keeps the result in the static currentPlaylist if it is recent
 * enough. EXPAND uses that playlist as a template, builds a new one from four string-array
 * resources and may save it, while SAVE writes currentPlaylist to a file. Each step stores its
 * PlaylistStatus in shared preferences so other code can poll it through the static helpers. A
 * CANCEL intent is caught in onStartCommand so it can stop work that is already running.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads and saves the cached playlist and expands
 * a playlist from string arrays in the resources.
 */
public class Audio267405_PlaylistManager extends IntentService  {

	/**
	 * The status is kept in this private preferences file as well as in the field, so the static
	 * helpers can read it from any context without a handle on the service.
	 */
	public static final String PREFS_FILENAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager";
	
	// Shared pref key holding the status of the manager
	public static final String STATUS_KEY = "STATUS";
	
	// Default max age of a loaded playlist in milliseconds (one day)
	public static final long MAIN_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;
	
	// The playlist most recently loaded or expanded
	private static Playlist currentPlaylist;
	
	/**
	 * Intent actions and parameters
	 *
	 */
	public class Actions {
		public static final String LOAD = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.action.LOAD";
		public static final String SAVE = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.action.SAVE";
		public static final String EXPAND = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.action.EXPAND";
		/**
		 * Acted on in onStartCommand as soon as it arrives; onHandleIntent does nothing with it.
		 */
		public static final String CANCEL = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.action.CANCEL";
	}
	
	/**
	 * Intent extras
	 *
	 */
	public class Extras {
		/**
		 * Names the cache file for LOAD and SAVE and the save target for EXPAND, and is echoed
		 * back in the loaded, not-loaded, saved and error broadcasts.
		 */
		public static final String FILENAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/**
		 * The four resource id extras are read with default 0 and passed straight to
		 * getStringArray, so each must name a string array resource.
		 */
		public static final String FILES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String STATUS = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID";
	}
	
	/**
	 * Intent broadcast strings
	 *
	 */
	public class Broadcasts {
		public static final String PLAYLIST_LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_SAVED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String ERROR = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267405.PlaylistManager.broadcast.ERROR";
	}
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load and each save, so cancelling in onStartCommand or onDestroy reaches
	 * whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio267405_PlaylistManager() {
		super("Audio267405_PlaylistManager");
	}
	
	/**
	 * The static playlist outlives any one service instance: LOAD and EXPAND replace it, EXPAND
	 * reads it as the template and SAVE writes it out.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio267405_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename
	 * @param maxAge max age for the playlist in milliseconds
	 * @return the playlist loaded from the file
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is missing, stale, unreadable, cancelled or failed. On cancel
		// this method sets no status, so the status stays LOADING; a failure stores ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the file's age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { 
					long delta = now - loader.lastModified;
					// With the default limit of 86,400,000 ms, a file modified two hours ago gives
					// delta 7,200,000 and loads as FRESH, while one modified 25 hours ago gives
					// 90,000,000 and is STALE. A negative delta also counts as STALE, and a maxAge
					// of zero or less skips the age check.
					if ((maxAge <= 0) || (delta >= 0 && delta <= maxAge)) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The playlist is too old so set the status accordingly.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing
				// cache gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return playlist;
	}

	/**
	 * Save a playlist cache file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Save the playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist, so the save runs through the same field
			// that onStartCommand and onDestroy cancel.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Broadcasts.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Extras.FILENAME, filename);
					sendBroadcast(intent);
					// Returning here skips the error path below, which every other case reaches: a
					// null playlist, a null or empty filename, or an IOException from save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Get the current set status
	 * @return the status of the Playlist Manager as saved in shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Starts at UNKNOWN, so a missing key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
        		PREFS_FILENAME, 
        		Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Set a new status and save it in shared preferences
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read the
		// field, not the preferences.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
        		PREFS_FILENAME, 
        		Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send an error broadcast
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set most recently, so callers store the error status before calling
		// this.
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Check if playlist is expanding
	 * @return true if playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if playlist is loading or expanding.
	 * @return true if playlist is loading
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if playlist is saving or expanding.
	 * @return true if playlist is saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so the file can be written out;
		// otherwise an active load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, MAIN_PLAYLIST_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The service flag and both worker objects are checked because a CANCEL can
					// arrive at any point during loadPlaylist.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// The user cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status sent is the one loadPlaylist stored, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						if (playlist == null) {
							// No playlist could be loaded from the cache.
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Extras.STATUS, status.name());
							broadcast.putExtra(Extras.FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Broadcasts.PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(Extras.FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist templatePlaylist = currentPlaylist;	// Should have been already loaded!
				if (templatePlaylist != null) {
					// The template id is kept so that error broadcasts can name the template even
					// when no new playlist is built.
					final String templatePlaylistId = templatePlaylist.id;
					final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						// Reported below, like a cancel that arrives while building.
					} else {
						if (templatePlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								// Expand the playlist
								expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
								if (expander != null) {
									String[] trackFiles = r.getStringArray(filesResId);
									String[] trackTitles = r.getStringArray(titlesResId);
									String[] trackDescriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// Source, shuffle mode, repeat mode and owner come from the
									// template; the track lists come from the resources.
									expander.source = templatePlaylist.source;
									expander.shuffleMode = templatePlaylist.shuffleMode;
									expander.repeatMode = templatePlaylist.repeatMode;
									expander.ownerClassName = templatePlaylist.ownerClassName;
									playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
						
					// A cancel outranks a result, so a playlist finished just before the cancel is
					// dropped.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcasts.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(Extras.PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
	
						// If the flag is set for saving the playlist after expanding,
						// then do it now.
						if (savePlaylistAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so listeners get EXPANDED
							// first and then SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				} else {
					// Reached when EXPAND arrives before any LOAD has set currentPlaylist, so the
					// error names neither a file nor a playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(playlist, filename);
			} else if (Actions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
    	// at once rather than waiting behind the intent being handled on the worker thread.
    	if ((intent != null) && Actions.CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	
}
