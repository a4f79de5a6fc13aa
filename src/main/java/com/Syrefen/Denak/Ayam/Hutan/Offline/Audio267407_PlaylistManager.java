/*
 * Runs playlist work requested by intents on the IntentService worker thread: LOAD reads a
 * playlist file if it is fresh enough, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. The result of LOAD or EXPAND is kept
 * in a static field that outlives the service instance, and each step's status is written both to
 * a field and to SharedPreferences under "STATUS", so other components can query it through the
 * static predicates. Outcomes go out as broadcasts. CANCEL is acted on in onStartCommand on the
 * calling thread, so it can stop a load, save or expand that the worker is already running.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267407_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load or save, and read from the main thread by onStartCommand and onDestroy
	 * to mark it cancelled, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	/**
	 * Builder of the latest EXPAND, kept so a cancel from another thread can reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only after a successful load or expand; EXPAND and SAVE start from it.
	 */
	private static Playlist playlist;
	/**
	 * In-memory copy of the last status set by setStatus; error and not-loaded broadcasts report
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and never cleared in this class, so every later request
	 * this instance handles reports a cancel.
	 */
	private volatile boolean cancelled;

	public Audio267407_PlaylistManager() {
		super("Audio267407_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return playlist;
	}
	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file is fresh.
	 * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		store = new Playlist.PlaylistLoader();
		if (store == null) return null;
		Playlist p = null;
		try {
			long now = System.currentTimeMillis();
			store.open(this, filename);
			//If we were cancelled or failed don't bother trying
			//to read the playlist
			if (store.isCancelled()||store.hasFailed()) {
				if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			//Otherwise check it is not stale, then read it
			} else {
				// maxAge of zero or less turns off the freshness check; a negative age counts as
				// stale. Example: with the one-day default of 86,400,000 ms, a file changed 25
				// hours ago has age 90,000,000, which is greater, so the status becomes STALE and
				// null is returned.
				long age = now - store.lastModified;
				if ((maxAge > 0) && ((age < 0)||(age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = store.load(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	/**
	 * Reads the persisted status, so it works from any context without a service instance; it
	 * returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(
				"com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				s = PlaylistStatus.valueOf(
						p.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	static void setCurrentPlaylist(Playlist p) {
		playlist = p;
	}
	private void savePlaylist(Playlist p, String filename) {
		// A missing playlist or an empty or null filename is reported as ERROR_SAVING; the
		// broadcast may then carry no filename.
		if ((p == null)||(filename == null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store lets a CANCEL that arrives during the save mark this loader.
			store = new Playlist.PlaylistLoader(p);
			if (store == null) return;
			try {
				store.save(this, filename);
				//If we save OK, update the saved status and notify listeners
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				// The return skips the error path below, which is reached only when save throws an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences(
				"com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS",
						s.name());
				e.commit();
			}
		}
	}
	/**
	 * The status extra is taken from the current field, so callers set the status before
	 * broadcasting; the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			error.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			error.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(error);		
	}
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING)||
				 (s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING)||
				 (s == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled; any pending or running
		// expand is cancelled.
		if ((status != PlaylistStatus.SAVING)&&(store != null)&&
			 (store.isLoading()||store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
			// With no extra, the maximum age defaults to one day.
			long maxAge = intent.getLongExtra(
					"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			if ((filename == null)||("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				//Load the playlist - this will figure out if it is fresh,
				//not found, or stale, and if fresh, try reading it
				Playlist p = loadPlaylist(filename, maxAge);
				// Cancel checks come before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read, and the current playlist is left
				// as it was.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					Intent broadcast = null;
					if (p != null) {
						broadcast = new Intent();
						broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel; the status extra
					// gives the reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoaded = new Intent();
					notLoaded.setAction(
							"com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(
							"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS",
							status.name());
					notLoaded.putExtra(
							"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(notLoaded);
				}
			}
		} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.EXPAND".equals(action)) {
			// A missing resource-id extra leaves 0.
			int filesResId = 0;
			int typesResId = 0;
			int titlesResId = 0;
			int descriptionResId = 0;
			setStatus(PlaylistStatus.EXPANDING);
			//Have to start with an existing playlist
			Playlist p = getCurrentPlaylist();
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String playlistId = p.id;
				filesResId = intent.getIntExtra(
						"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra(
						"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionResId = intent.getIntExtra(
						"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				typesResId = intent.getIntExtra(
						"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
				// The save also needs the SAVE_AFTER_EXPANDING flag; a null filename passes the
				// empty test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(filename))) &&
							  intent.getBooleanExtra(
								"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				boolean expanded = false;
				if (cancelled) {
					// Reported below, like a cancel that arrives while building.
				} else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						// The new builder keeps the old id and title; source, owner class, shuffle
						// and repeat modes are copied below, and the tracks come only from the
						// four arrays.
						expander = new Playlist.PlaylistBuilder(p.id, p.title);
						if (expander != null) {
							// Read string arrays from resources.
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionResId);
							String[] trackTypes = r.getStringArray(typesResId);
							//Copy some fields from the previous playlist to the new one,
							//then create the playlist
							expander.source = p.source;
							expander.ownerClassName = p.ownerClassName;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
							//Build and create the playlist
							p = expander.expand(files, titles, descriptions, trackTypes).build();
							expanded = p != null;
						}
					}
				}
				// A cancel, also one that arrives while building, comes before the result of
				// build.
				if (cancelled || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);					
				} else if (expanded) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent broadcast = null;
					if (p != null) {
						broadcast = new Intent();
						broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID",
								p.id);
						sendBroadcast(broadcast);
					}
					// The save runs only after a successful expand and after the expanded
					// broadcast has been sent.
					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.SAVE".equals(action)) {
			// Set here as well as in savePlaylist, so the status shows SAVING even before the
			// input checks.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
					"com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
			savePlaylist(getCurrentPlaylist(), filename);
		} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.CANCEL".equals(action)) {
			//Cancelling is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.CANCEL".equals(action)) {
				//Flag the cancellation and stop whatever operations are in progress
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
