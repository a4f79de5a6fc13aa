/*
 * Runs playlist work on the IntentService worker thread. Load intents read a playlist file through
 * Playlist.PlaylistLoader and accept it only when it is not older than a maximum age. Expand
 * intents rebuild the current playlist from four resource string arrays via
 * Playlist.PlaylistBuilder, and save intents write the current playlist to a file. Each outcome is
 * reported by a broadcast, and each status change is also written to shared preferences so the
 * static helpers can answer from any context. Cancel intents are handled on the main thread in
 * onStartCommand, which flags the volatile loader, builder and cancelled fields that the worker
 * checks.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267406_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, and onDestroy consults it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set to true only by a cancel intent in onStartCommand; the worker checks it after loading
     * and before and after expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives the service instance, which IntentService stops once its
     * queue is empty; other code reads and replaces it through the two accessors below.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Preferences file and key holding the status name, so components without a reference to the
     * service can query it through getStatus.
     */
    static final String PREFS_NAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static final String STATUS = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.ERROR";

    static final String FILENAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID";

    static final String ACTION_LOAD = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.CANCEL";

    static final String FILES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String MAX_AGE_MILLISECS = "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before being
     * widened to long.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Updates the field first, then persists the name; commit blocks the worker thread until the
     * value is written.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf parses the stored name,
     * which setStatus always writes as a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null && settings.contains(PREF_STATUS)) {
            res = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return res;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio267406_PlaylistManager() {
        super("Audio267406_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING the loader is left alone, so a save in progress can finish; otherwise
     * a loading or saving loader is marked cancelled. A pending or running builder is cancelled in
     * either case.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isLoading() || loader.isSaving()) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(builder != null && (builder.isPending() || builder.isRunning()) ) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time; a cancel intent reaching this
     * point has already taken effect in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file is read; loadPlaylistFile replaces it with
                // FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a loader cancelled without failing
                // leaves it as LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // a cancel request or a cancelled loader or builder turns the result into a cancellation
                    if(!cancelled
                       && (loader == null || !loader.isCancelled())
                       && (builder == null || !builder.isCancelled())) {
                        // A null result without cancellation means stale, missing or unreadable,
                        // and the STATUS extra tells receivers which, for example STALE when the
                        // file is older than maxAge.
                        if(playlist == null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(STATUS, status.name());
                            i.putExtra(FILENAME, filename);
                            sendBroadcast(i);
                        } else {
                            if(playlist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sending, so a receiver
                                // handling PLAYLIST_LOADED finds it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                i.putExtra(FILENAME, filename);
                                sendBroadcast(i);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING; broadcastError omits
                    // the FILENAME extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist, so its id and settings stay consistent even if
                // setCurrentPlaylist runs on another thread meanwhile.
                final Playlist current = currentPlaylist;
                final String currentPlaylistId = current != null ? current.id : null;
                
                if(current != null) {
                    // Each array id defaults to 0 when the extra is absent; the four arrays are
                    // passed together to expand.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename disables saving; a null one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false;
                    
                    // null for errors and cancellations
                    Playlist playlist = null;
                    
                    if(cancelled || current == null) {
                        // Reported below, like a cancel that arrives while building.
                    } else {
                        Resources resources = getResources();
                        if( resources != null ) {
                            // build the playlist, reusing id, title, shuffle and repeat modes,
                            //  source and owner of currentPlaylist
                            builder = new Playlist.PlaylistBuilder(current.id, current.title);
                            if( builder != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                builder.shuffleMode = current.shuffleMode;
                                builder.repeatMode = current.repeatMode;
                                builder.source = current.source;
                                builder.ownerClassName = current.ownerClassName;
                                
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the null result, so a build cancelled during expand or
                    // build reports CANCELLED_EXPANDING whatever it returned.
                    if(cancelled || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if(playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            // On success the status becomes EXPANDED, and with saveAfterExpanding
                            // it then moves to SAVING and SAVED or ERROR_SAVING, each outcome
                            // sending its own broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            if(playlist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(PLAYLIST_ID, playlist.id);
                                sendBroadcast(i);
                            }
                            if(saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds at this moment; savePlaylist turns a null
                // playlist or an empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                final Playlist current = currentPlaylist;
                savePlaylist(current, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * builder while the worker is still busy with an earlier intent. stopSelf ends the service,
     * and onDestroy then cancels anything still running. The cancel intent is still passed on to
     * the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file first to read its modification time and loads the content only when it is
     * fresh. Returns null when cancelled, failed, stale or missing, leaving the reason in status.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist res = null;
        
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before opening, so the age is measured from the moment the request
                // started.
                long time = System.currentTimeMillis();
                
                loader.open(this, filename);
                
                if(loader.isCancelled() || loader.hasFailed()) {
                    // nothing to return
                    if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
                    // time, diff is 90,000,000 > maxAge, so the status is STALE and null is
                    // returned; a maxAge of 0 or below loads regardless of age.
                    long diff = time - loader.lastModified;
                    // with a positive maximum age, a file modified in the future or
                    //  longer ago than maxAge is stale
                    if(maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        res = loader.load(this);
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
        
        return res;
    }
    
    /**
     * Writes list to filename through a loader built from it and broadcasts PLAYLIST_SAVED; a null
     * list, a null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if(list != null) {
            if(filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The new loader replaces the field, so onDestroy and a cancel intent can see this
                // save.
                loader = new Playlist.PlaylistLoader(list);
                if(loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FILENAME, filename);
                    sendBroadcast(i);
                    // Returning here keeps the error path below from running after a successful
                    // save.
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
     * The STATUS extra comes from the field, so every caller sets the failure status first;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio267406_PlaylistManager.STATUS, status.name());
        if(filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

}
