/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and rejects it
 * when its timestamp is too old, EXPAND builds a new playlist from four string-array resources on
 * top of the current one, and SAVE writes the current playlist to a file. Requests pass results to
 * each other through the static current playlist, and each outcome is broadcast as an intent.
 * Every status change is also written to private shared preferences, so the static query helpers
 * can read the last status from any context. A CANCEL intent is caught in onStartCommand, before
 * it is queued, and flags the running loader or builder.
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

public class Audio267409_PlaylistManager extends IntentService {

	public Audio267409_PlaylistManager() {
		super(Audio267409_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Last status set by this instance, read by broadcastError and onDestroy; getStatus reads the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current LOAD or SAVE, kept in a field so onStartCommand and onDestroy, running
	 * on the main thread, can mark it cancelled while the worker thread uses it; volatile makes
	 * those writes visible across the threads.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never reset, so LOAD and EXPAND requests handled later by this
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance: LOAD and EXPAND store their results here, and
	 * EXPAND and SAVE read from here.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on every failure path and records why in the status: NOT_FOUND, ERROR_LOADING
	 * or STALE, or LOADING left as it was when cancelled. Only a completed load sets FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long maxTimestampAgeMillis) {
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if(store==null) return playlist;
		
		try {

			// The clock is read before open, so the age is measured against when the request
			// started.
			final long now = System.currentTimeMillis();
			store.open(this, fileName);
			
			// A cancelled store leaves the status at LOADING, and the caller then reports it as
			// cancelled. A failed one stores ERROR_LOADING.
			if(store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(store.isCancelled() || store.hasFailed()) return playlist;
			
			final long timestampAgeMillis = now - store.lastModified;
			// A limit of zero or less turns the age check off, and a negative age (lastModified in
			// the future) also counts as stale. Example with the default one-day limit: a file
			// written 25 hours ago is 90,000,000 ms old, more than 86,400,000 ms, so it is STALE.
			if(maxTimestampAgeMillis>0 && 
					(timestampAgeMillis<0 || timestampAgeMillis>maxTimestampAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = store.load(this);
			setStatus(PlaylistStatus.FRESH);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * can query it; returns UNKNOWN when nothing was stored yet. valueOf throws
	 * IllegalArgumentException if the stored text matches no constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences!=null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio267409_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the file name; an
	 * IOException gives ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if(playlist==null || fileName==null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistLoader(playlist);
		if(store==null) return;
		
		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(broadcast);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field at call time, so callers set the failure status first; the file name
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS", status.name());
		if(fileName!=null) broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId!=null) broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read the stored status, so they work from any context and reflect the last
	 * status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING==getStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Marks an active loader cancelled unless a save is underway, so a save in progress can
		// run to completion; an active or pending builder is always cancelled.
		if(status!=PlaylistStatus.SAVING && store!=null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action = intent.getAction();
			
			// LOAD reads the FILENAME extra and MAX_AGE_MILLISECS, which defaults to one day; a
			// missing or empty name ends in ERROR_LOADING before any file access.
			if("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
				final long maxTimestampAge = intent.getLongExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(fileName==null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(fileName, maxTimestampAge);
				
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast rather than PLAYLIST_NOT_LOADED.
				// && binds tighter than ||, so each null check guards only its own call.
				if(cancelled || store!=null && store.isCancelled() || expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if(playlist==null) {
					// The STATUS extra carries what loadPlaylist stored, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
				}
				else if(playlist!=null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published to the static field before the broadcast is sent,
					// so receivers can read it with getCurrentPlaylist.
					Audio267409_PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
				}
			}
			else if("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a current playlist; without one it reports ERROR_EXPANDING with
				// neither file name nor playlist id.
				Playlist source = Audio267409_PlaylistManager.getCurrentPlaylist();
				if(source!=null) {
					final String sourceId = source.id;
					
					// Each of these four extras names a string-array resource that is handed to
					// the builder's expand.
					final int filesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedPlaylistFileName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag and a name that is not empty; a null name
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savedPlaylistFileName) && 
															intent.getBooleanExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if(cancelled) {
						playlist = null;
						// Reported below, like a cancel that arrives while building.
					}
					else if(source==null) {
						playlist = null;
					}
					else {
						Resources res = getResources();
						if(res==null) {
							playlist = null;
						}
						else {
							// Stored in the field so a CANCEL arriving during expand can call
							// cancel on it.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if(expander==null) {
								playlist = null;
							}
							else {
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								
								// Source, shuffle mode, owner class and repeat mode are copied
								// from the current playlist; id and title came through the
								// constructor.
								Playlist.PlaylistBuilder builder = expander;
								builder.source = source.source;
								builder.shuffleMode = source.shuffleMode;
								builder.ownerClassName = source.ownerClassName;
								builder.repeatMode = source.repeatMode;
								playlist = builder.expand(fileNames, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation wins over a result: even a built playlist is dropped and
					// reported as CANCELLED_EXPANDING with the source id.
					if(cancelled || expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if(playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(playlist!=null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before broadcasting, as in LOAD; the broadcast carries
							// only the new playlist's id.
							Audio267409_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
		
						// The save runs after EXPANDED was stored, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, savedPlaylistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audio267409_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			}
			else if("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.CANCEL".equals(action)) {
					// placeholder - actual cancel stuff done in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			final String action = intent.getAction();
			if("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(store!=null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander!=null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
