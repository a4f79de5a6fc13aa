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
 * Manages the loading, saving and expanding of playlists.
 * <p>
 * Every request is handled on the worker thread of this IntentService. The progress is kept
 * as a {@link PlaylistStatus} in the shared preferences and the results are broadcast.
 * <p>
 * Expanding means building a new Playlist from the current Playlist and the lists of files,
 * titles, descriptions and track types given as string array resources, and optionally
 * saving the result to the filename requested.
 */
public class Audio267411_PlaylistManager extends IntentService {
	/**
	 * Extra parameter for an Intent: The name of the file from which a Playlist is to be loaded
	 * or to which it is to be saved.
	 */
	public static final String EXTRA_FILENAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME";
	/**
	 * Extra parameter for an Intent: The id of a playlist for which an error occurred
	 * (mainly for Expanding a playlist, for an error while Loading or Saving the filename
	 * should suffice).
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra parameter for an Intent: The status of the PlaylistManager. Useful in case of
	 * an error in which case the error doesn't uniquely identify what caused the error. The values
	 * are the names of the elements of the {@link PlaylistStatus} enum.
	 */
	public static final String EXTRA_STATUS = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS";
	/**
	 * Extra parameter for an Intent: The res id of the string array with the files to expand
	 * the playlist with. The titles and descriptions arrays belong to the same files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra parameter for an Intent: The res id of the string array with the track type of
	 * each file.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra parameter for an Intent: The maximum age in milliseconds of a playlist file in
	 * order to qualify as "fresh". If the Playlist is older than this then it's considered
	 * "stale" and won't be used. A value of 0 or less disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra parameter for an Intent: Whether or not to save the Playlist after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used to store the status, whether or not a Playlist is currently busy being loaded or
	 * expanded.
	 */
	public static final String PREFS_NAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Used to load a playlist from a file.
	 */
	private static final String ACTION_LOAD = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.LOAD";
	/**
	 * Used to expand the current playlist with a list of files. Will set the state to EXPANDED and,
	 * if requested, use {@link #savePlaylist(Playlist, String)} to save the result.
	 */
	private static final String ACTION_EXPAND = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.EXPAND";
	/**
	 * Used to save the current playlist to a file and to set the state to SAVED to indicate
	 * that the playlist has been saved.
	 */
	private static final String ACTION_SAVE = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.SAVE";
	/**
	 * Used to cancel the loading and/or expanding of the Playlist and stop the service.
	 */
	private static final String ACTION_CANCEL = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.CANCEL";
	/**
	 * Broadcasted by the PlaylistManager when a Playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcasted by the PlaylistManager when a Playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcasted by the PlaylistManager when a Playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcasted by the PlaylistManager when a Playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcasted by the PlaylistManager when an error occurred. Use "EXTRA_STATUS" to find
	 * out which status occurred while handling the intent that resulted in the error.
	 * Use the extra values "EXTRA_FILENAME" and "EXTRA_PLAYLIST_ID" when applicable in order
	 * to know which file or which Playlist caused the error.
	 */
	public static final String BROADCAST_ERROR = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The currently activated Playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader which loads a Playlist from a file or saves it to a file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander which adds a list of files to a (probably loaded) Playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Whether or not a cancel request was received.
	 */
	private volatile boolean cancelled;
	/**
	 * Keeps track of the status of the PlaylistManager, whether or not it's currently
	 * loading, saving, expanding...
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the currently activated Playlist from this manager.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is held in a static field, so it outlives a single service instance and is
		// shared with the static helpers.
		return currentPlaylist;
	}
	/**
	 * Loads the playlist specified by <code>plistFilename</code> and
	 * returns it or returns <code>null</code> if there was a problem loading (e.g. the file
	 * doesn't exist or can't be read) or if the Playlist is "stale" (i.e.
	 * the playlist file is older than <code>maxMilliSecsForPlistToBeFresh</code>).
	 * @return the playlist or <code>null</code>
	 */
	private Playlist loadPlaylist(String plistFilename,
			long maxMilliSecsForPlistToBeFresh) {
		Playlist result = null;
		// The loader is stored in a field so that onStartCommand and onDestroy can cancel this
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try { 
				// Open the file, check its age:
				long now = System.currentTimeMillis();
				// The current time is taken before opening, so the age is measured from when the
				// request started.
				loader.open(this, plistFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// just return null, the failure stored as ERROR_LOADING
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// If the playlist isn't fresh then just return null.
					long millisecondsAgo = now - loader.lastModified;
					// A limit of 0 or less accepts any age. A negative age, meaning a modification
					// time later than now, counts as stale just like an age over the limit.
					if (maxMilliSecsForPlistToBeFresh > 0L && 
							(millisecondsAgo < 0 || millisecondsAgo > maxMilliSecsForPlistToBeFresh)) {
						// Just return null but update the status to inform calling thread why
						// we don't return the playlist object
						setStatus(PlaylistStatus.STALE);
					} else {
						// The status becomes FRESH once load returns without throwing, even if
						// cancellation happened during the load.
						result = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the more general IOException. In reverse
				// order the NOT_FOUND branch would be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Reads the status from the preferences, if any, returning {@link PlaylistStatus#UNKNOWN}
	 * if there was none.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Restore preferences
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            String str = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException. Renaming a constant affects values already stored.
            status = PlaylistStatus.valueOf(str);        	
        }
        return status;
	}

	/**
	 * Sets the currently activated Playlist from this manager.
	 * @param newPlist the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlist) {
		currentPlaylist = newPlist;
	}
	/**
	 * Saves the playlist to the filename specified by <code>plistFilename</code>
	 */
	private void savePlaylist(Playlist plist, String plistFilename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING report.
		if (plist == null || plistFilename == null || "".equals(plistFilename)) {
			// There was no playlist or no possible save filename. Let this request for
			// saving be handled by setStatus and broadcastError below
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Create a new loader which replaces any currently running load
			loader = new Playlist.PlaylistLoader(plist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, plistFilename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast a message that the playlist was saved:
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, plistFilename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error report below.
				return;  // all went well, no error to setStatus
			} catch (IOException e) {
				e.printStackTrace();
				// broadcastError below.
			}
		}
		// This is reached on invalid input or after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(plistFilename, null);
	}
	/**
	 * Updates the status of this manager class and saves the status to the preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        // Save the status to the preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. Receivers calling getStatus then see the new value.
                editor.commit();
            }
        }
	}

	/**
	 * Broadcasts an error message with information about the error.
	 * @param filename in case it's relevant.
	 * @param playlistId in case it's relevant.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	/**
	 * Whether the provided context is currently busy expanding a playlist.
	 * @return <code>true</code> or <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Whether the provided context is currently busy loading a playlist or expanding a playlist.
	 * @return <code>true</code> or <code>false</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	/**
	 * Whether the provided context is currently busy saving a playlist or expanding a playlist.
	 * @return <code>true</code> or <code>false</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	/**
	 * Starts the Audio267411_PlaylistManager IntentService.
	 */
	public Audio267411_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio267411_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// if by any chance the playlist is still busy loading this
		// will quickly stop it:
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || 
				loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are checked, so isLoadingOrExpanding is
				// already true while the request is validated.
				setStatus(PlaylistStatus.LOADING);
		        final String plistFilename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeInMillisecondsForPlistToBeFresh =
		        		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
		        if (plistFilename == null || "".equals(plistFilename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plistFilename, null);
		        }
		        else {
			        Playlist result = loadPlaylist(plistFilename, maxAgeInMillisecondsForPlistToBeFresh);
					// A load counts as cancelled if the flag is set or either the loader or the
					// expander reports cancellation. The expander may be left over from an earlier
					// expand request.
					if (!cancelled && ((loader == null || !loader.isCancelled()) &&
									   (expander == null || !expander.isCancelled()))) {
						if (result != null) {
							// null isn't really a possible value, just a formality
							if (result != null) {
								// Broadcast a message that the playlist was loaded:
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = result;
								msg.putExtra(EXTRA_FILENAME, plistFilename);
								sendBroadcast(msg);
							}
						} else {
							// Broadcast a message that the playlist was not loaded, along
							// with its status:
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or whatever was set before a load returned nothing.
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_FILENAME, plistFilename);
							sendBroadcast(msg);
						}
					}
					else {
						// CANCELLED_LOADING overwrites whatever status loadPlaylist left behind.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(plistFilename, null);
					}
		        }
			}
			else if (ACTION_EXPAND.equals(action)) {
				// The four res ids give parallel arrays: entry i of titles, descriptions and track
				// types belongs to file i.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Read the res ids of the arrays which tell what files to add to the playlist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Expanding needs a current playlist, normally set by an earlier load. Without one
				// the request fails with ERROR_EXPANDING and no playlist id.
				Playlist expandPlist = getCurrentPlaylist();
				if (expandPlist != null)  // for the id below
				{
					// Only save after expanding when a filename is given and saving was requested.
					String plistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which is not equal to "", so saving can still be
					// requested with it. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(plistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        if (cancelled) {
			        	result = null;
						// Reported below, like a cancel while building the playlist
			        } else if (expandPlist != null) {
						// Fetch the required information from the string arrays:
						Resources res = this.getResources();
						if (res != null) {
							// The builder keeps the id and title of the current playlist, so the
							// expanded result replaces it under the same id.
							expander = new Playlist.PlaylistBuilder(expandPlist.id,
																	expandPlist.title);
							if (expander != null) {
								// A missing res id extra yields 0. getStringArray throws
								// Resources.NotFoundException for an id it cannot resolve.
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
										
								// Copy the settings of the current playlist to the expander
								expander.source = expandPlist.source;
								expander.shuffleMode = expandPlist.shuffleMode;
								expander.repeatMode = expandPlist.repeatMode;
								expander.ownerClassName = expandPlist.ownerClassName;
								// Expand the playlist and get the final result:
								result = expander.expand(filenames, titles, descriptions, trackTypes)
												 .build();
							}
						}
			        }
			        // The expander may have been cancelled while building the playlist
			        if (cancelled || expander != null && expander.isCancelled()) {
						// Need to broadcast that the expansion was cancelled
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	// This check also runs when the expander was cancelled while building,
			        	// even though a result may have been produced.
			        	broadcastError(null, expandPlist.id);
			        }
					else if (result != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	if (result != null) {
				    		// Broadcast a message that the playlist was expanded:
				    		Intent msg = new Intent();
				    		msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		msg.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist becomes current before the optional save, so a
				    		// later save request writes this version.
				    		currentPlaylist = result;
							msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    		sendBroadcast(msg);
				    	}
						if (saveAfterExpanding) {
							// Saving after expanding moves the status on to SAVED or ERROR_SAVING.
							savePlaylist(result, plistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, expandPlist.id);
					}
				} else {
					// Without a current playlist there is no id to report, so only the status is
					// broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist; a missing playlist or filename is reported
				// as an error by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports a null current playlist or a missing filename as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread, so a cancel takes effect while the worker thread
				// is still busy with an earlier request. Once set, the flag stays true for the
				// life of this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// that is still running.
				this.stopSelf();
        	}
    	}
    	// The cancel intent is still handed to IntentService and queued like any other request,
    	// but onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
