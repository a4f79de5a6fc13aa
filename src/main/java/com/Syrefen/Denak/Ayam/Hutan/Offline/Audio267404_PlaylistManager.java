/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist from a file.
 * EXPAND rebuilds the in-memory current playlist from four string-array resources and can then
 * save it, and SAVE writes the current playlist to a file. Each step records its PlaylistStatus in
 * a volatile field and in SharedPreferences, so other components can poll it through the static
 * helpers, and results go out as broadcasts carrying the filename, playlist id or status. CANCEL
 * is acted on in onStartCommand on the main thread, which sets the cancelled flag and marks the
 * active loader and expander cancelled.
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

public class Audio267404_PlaylistManager extends IntentService
{
    /**
     * Shared across instances and intents: LOAD and EXPAND replace it on success, and SAVE reads
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder in use, kept so CANCEL or onDestroy on the main thread can mark them
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only onStartCommand sets this and nothing resets it, so once set, every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;


    public Audio267404_PlaylistManager()
    {
        // The name labels the worker thread.
        super("Audio267404_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null unless the load completes uncancelled and the data is fresh. A maxAge of 0 or
     * less accepts any age, and a negative age counts as stale. With the default 86,400,000 ms, a
     * lastModified 25 hours old gives STALE. A cancelled load leaves the status unchanged; a
     * failed one stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        playlistLoader = loader;

        Playlist playlist = null;
        long now;

        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not add to the
                // computed age.
                now = System.currentTimeMillis();
                loader.open(this, filename);

                // Besides throwing, open can leave the loader cancelled or failed; only a clean
                // open goes on to the age check.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.lastModified;
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
                    {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context even when no service
     * instance exists; a missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast, and so does a failed save; a successful save returns early after the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows, and a receiver calling getStatus sees the same value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must be called first; the filename and id
     * extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still loading or saving is marked cancelled on destroy, except while
        // status is SAVING, so a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        int filesResId;
        int titlesResId;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel can arrive from the main thread at any point during the load, so
                    // the flags are checked after loadPlaylist returns and win over a loaded
                    // playlist.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
                        // receivers can tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");

                        broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS", status.name());

                        broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expansion starts from the shared current playlist, so a LOAD or
                // setCurrentPlaylist must come first; without one, ERROR_EXPANDING is broadcast
                // with no id.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    String playlistId = playlist.id;
                    // An absent resource-id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    filesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;

                    // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty. A
                    // null filename still passes this test, and savePlaylist later turns it into
                    // ERROR_SAVING.
                    if (("".equals(filename)) ||
                            (!intent.getBooleanExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpand = false;
                    else
                        saveAfterExpand = true;

                    if (cancelled) {
                        // Reported below, like a cancel that arrives while expanding.
                        playlist = null;
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder is stored in the field before expanding so that a CANCEL
                            // arriving meanwhile can reach it; the new playlist keeps the original
                            // id and title.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                Playlist.PlaylistBuilder localExpander = playlistExpander;
                                // The expanded playlist keeps the original's source, play modes
                                // and owner.
                                localExpander.source = currentPlaylist.source;
                                localExpander.shuffleMode = currentPlaylist.shuffleMode;
                                localExpander.repeatMode = currentPlaylist.repeatMode;
                                localExpander.ownerClassName = currentPlaylist.ownerClassName;
                                // expand takes the file, title, description and type arrays, and
                                // build returns the playlist that replaces the current one below.
                                playlist = localExpander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // As in LOAD, cancellation wins over a built playlist; the error broadcast
                    // names the original playlist id, not a filename.
                    if ((cancelled) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                // Saves the shared current playlist; if it is null or the filename is missing, the
                // result is ERROR_SAVING.
                if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(
                            getCurrentPlaylist(),
                            intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // CANCEL was already acted on in onStartCommand when the intent arrived, so
                // nothing is left to do here.
                if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.CANCEL".equals(action))
                    return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, unlike onHandleIntent, so work
            // already running on the worker can see the cancel. stopSelf is requested, and the
            // intent still goes to super, which queues it.
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
