/*
 * Runs playlist jobs on a background worker and reports each result as a broadcast. onHandleIntent
 * picks a job by action: LOAD reads a file through Playlist.PlaylistLoader if it is young enough,
 * EXPAND rebuilds the shared static playlist from four string-array resources through
 * Playlist.PlaylistBuilder, and SAVE writes that playlist to a file. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so the static getStatus
 * helpers can check progress without the service. CANCEL is handled in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is still busy.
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

public class Audio267410_PlaylistManager
extends IntentService
{
    /**
     * Set only by EXPAND; volatile because onStartCommand and onDestroy read it from the main
     * thread to cancel work running on the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by every instance; replaced only by a successful LOAD or EXPAND, or by
     * setCurrentPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND this instance
     * handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, so a cancel reaches only the most recent file operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    
	public Audio267410_PlaylistManager() {
		super("Audio267410_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

    
	/**
	 * Returns null in every case but a fresh load; the status says why (STALE, NOT_FOUND,
	 * ERROR_LOADING). If the loader is cancelled during open, it sets no status and leaves the
	 * caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the age is measured from when this load began.
				long timeStart = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timeStart - loader.lastModified;
					// A maxAgeMillis of zero or less turns the check off. With the default one day
					// (86,400,000 ms), a file modified two hours earlier has age 7,200,000 and
					// loads. A lastModified in the future gives a negative age and counts as
					// stale.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value that setStatus persisted, so it works from any component. It gives UNKNOWN
	 * if nothing was ever written. valueOf throws IllegalArgumentException if the stored text is
	 * not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return(status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	/**
	 * A null playlist or a null or empty filename skips the write and sends an ERROR broadcast
	 * carrying that filename. Otherwise the playlist is wrapped in a new loader, written, and
	 * announced with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcast = new Intent();
					if (broadcast != null) {
						broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

    /**
     * commit() writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
    	}
    }

	/**
	 * Sends only the current status and whichever identifiers are non-null. Callers therefore set
	 * the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast;
		
		broadcast = new Intent();
		if (broadcast != null) {
			broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			sendBroadcast(broadcast);
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // A save in progress is left to finish. A loader that is loading or saving under any other
        // status is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isLoading() || loader.isSaving()) {
        	        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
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
			if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				Intent broadcast;
				
				// Set first so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing.
				long maxAgeMillis = intent.getLongExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation outranks the result, including an expander left cancelled by an
					// earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The broadcast carries the status loadPlaylist set, such as STALE or
						// NOT_FOUND, so receivers can tell a missing file from an old one.
						if (playlist == null) {
							broadcast = new Intent();
							if (broadcast != null) {
								broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS", status.name());								
								broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							if (playlist != null) {
								broadcast = new Intent();
								if (broadcast != null) {
									broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced only on success, before the
									// broadcast goes out.
									currentPlaylist = playlist;
									broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
									sendBroadcast(broadcast);
								}
							}
						}
					}
				}
			} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				String filename;
				String playlistId;
				String[] descriptions;
				String[] files;
				String[] titles;
				String[] trackTypes;
				Playlist playlist;
				// A local copy keeps one source for the whole expansion even if setCurrentPlaylist
				// runs meanwhile.
				final Playlist current = currentPlaylist;
				
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlist = null;
					playlistId = current.id;
					// A missing extra leaves 0, which names no resource, so getStringArray then
					// throws Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					{
						final int descriptionsResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						filename = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
						// A null filename passes this test. If saving is requested, savePlaylist
						// then ends in ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						
						if (cancelled) {
							// Reported below, like a cancel that arrives while expanding.
						} else if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Seeded with the current id and title, with owner, source,
								// shuffle and repeat copied across, so the expanded playlist keeps
								// those settings.
								expander = new Playlist.PlaylistBuilder(current.id, current.title);
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.ownerClassName = current.ownerClassName;
									expander.source = current.source;
									expander.shuffleMode = current.shuffleMode;
									expander.repeatMode = current.repeatMode;
									
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked in order: cancellation, then a missing result, then success. Because
					// && binds tighter than ||, the expander is tested only when it exists.
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							if (broadcast != null) {
								broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
						}
						// Saving replaces the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again on success, or ERROR_SAVING when there is no
            	// current playlist.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME"));
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.action.CANCEL".equals(action)) {
            }
		}
	}

	/**
	 * Flags the cancel, marks the loader, cancels the expander and stops the service, which brings
	 * on onDestroy's cancellation pass. The intent is still passed on, so its later turn in
	 * onHandleIntent matches the CANCEL branch, which does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, ahead of the intents queued for onHandleIntent().
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267410.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
}
