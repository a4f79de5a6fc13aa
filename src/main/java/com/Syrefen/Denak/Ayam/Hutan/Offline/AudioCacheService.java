/*
 * Keeps an in-memory audio cache map inside an Android service and hands the slow work to other
 * components: AudioCacheLoader and AudioCacheSaver read and write the map to a file,
 * FileDownloader fetches audio, and FileDeleteTask removes files. Commands arrive either as
 * intents in onStartCommand or as direct calls on the public methods, reached through the binder.
 * Three inner receivers, registered in onCreate, turn the helpers' result broadcasts into cache
 * updates and into this service's own broadcasts. The fields loadedFile, loadingFile, savingFile
 * and pendingFile are shared by the receivers and the load and save methods. They drop duplicate
 * requests and chain a load after a save, and onDestroy saves the loaded file before dropping the
 * cache.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Syrefen.Denak.Ayam.Hutan.Offline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Constants named ...broadcast.* are the actions this service sends with sendBroadcast, and
     * the ...action.* constants are the commands onStartCommand accepts. The extra keys are shared
     * with the helper services, so both sides read the same intent fields.
     */
    public static final String DOWNLOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.DOWNLOADED";
    public static final String INTENT_SAVE_CACHE = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.SAVE_CACHE";
    public static final String INTENT_DOWNLOAD = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD";

    public static final String INTENT_LOAD_CACHE = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.LOAD_CACHE";

    public static final String EXTRA_FILENAME = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FILENAME";

    public static final String SAVED = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.SAVED";
    public static final String EXTRA_STATUS = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATUS";
    public static final String EXTRA_OVERWRITE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.OVERWRITE";
    public static final String DOWNLOADING = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.DOWNLOADING";
    public static final String STATUS_CHANGE = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String DELETED = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.DELETED";
    public static final String EXTRA_FROM_URI = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI";
    public static final String INTENT_DELETE = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DELETE";
    public static final String AUTOPLAY = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUDIO_CACHE";
    public static final String ERROR = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.ERROR";
    public static final String LOADED = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.LOADED";
    public static final String EXTRA_FILE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FILE";
    public static final String INTENT_SET_ITEM = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.SET_ITEM";
    public static final String INTENT_START = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.START";
    /**
     * Used by onStartCommand when a save or load command carries no filename or an empty one.
     */
    private static final String DEFAULT_FILENAME = "com.Syrefen.Denak.Ayam.Hutan.Offline_cache.dat";
    private static final String CANCELLED = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.CANCELLED";
    public static final String EXTRA_TO_PATH = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE";
    public static final String ALREADY_IN_CACHE = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * The live map that every delegate reads and writes. It starts as a fresh AudioCacheMap, is
     * swapped for the map carried by the LOADED broadcast when a load finishes, and is set to null
     * in onDestroy, which is why each delegate checks for null.
     */
    private CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Outside listener that receives the status changes forwarded by the listener attached to the
     * map.
     */
    private Listener listener;
    /**
     * Name of the file whose contents are currently in cache. It stays empty until a load
     * completes, and queueSave uses it to choose between loading and saving first.
     */
    private String loadedFile = "";
    private boolean saving;
    /**
     * Name of the save in flight. saveCache drops a second request for the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * File to load once the current save reports back; empty means nothing is waiting.
     */
    private String pendingFile = "";
    private boolean loading;
    /**
     * Name of the load in flight, used like savingFile to drop repeat requests and to filter the
     * loader's broadcasts.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Turns AudioCacheSaver results into this service's broadcasts. The saved, cancelled and error
     * outcomes each end the save the same way and then start the load held in pendingFile, so a
     * waiting load runs however the save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for a name other than savingFile belongs to a different save and is
                // ignored, leaving the current save state untouched.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // Cleared so that a later save result does not start the same load a
                        // second time.
                        pendingFile = "";
                    }
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader broadcasts onto the cache entry keyed by the source URI. The hasItem
     * check makes results for URIs missing from the current map change nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check stands apart from the else-if chain below, but the action strings are
            // distinct, so at most one branch runs per broadcast.
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, CacheState.DOWNLOADING);
                    broadcastDownloading(uri, toFile);
                }
            }

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheState.DOWNLOADED);
                    // Reads back the autoplay flag that download() put on the FileDownloader
                    // intent, defaulting to false when the broadcast lacks it.
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    broadcastDownloaded(uri, toFile, autoplay);
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // A cancelled download only updates the entry's status; no broadcast is sent
                    // from this branch.
                    cache.setStatus(uri, CacheState.CANCELLED);
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setStatus(uri, CacheState.ERROR);
                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With no message from the downloader, a generic error with an empty
                    // EXTRA_FILE goes out; otherwise the downloader's text is passed on in
                    // EXTRA_FILE.
                    if (error_message == null || error_message.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastExternalError(error_message);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Only LOADED changes the data: it replaces the whole map
     * with the one carried by the broadcast, so entries held before the load are dropped, and it
     * records the file as loadedFile for later saves.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The incoming map is a new object without the listener set in onCreate, so
                    // the listener below must be attached again for status broadcasts to continue.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Attach a listener to the cache
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String key, CacheItem.CacheState status) {
                            broadcastStatus(key, status);
                            if (listener != null) {
                                listener.onStatusChanged(key, status);
                            }
                        }
                    });

                    broadcastLoaded(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled or failed load leaves cache and loadedFile as they were.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Puts the map into an AudioCacheSaver intent under the given name; the outcome comes back
     * through AudioCacheSaverReceiver. Empty names, a null cache and a repeat of the save already
     * in flight are ignored. A save under a different name replaces savingFile, so results for the
     * earlier name are then ignored.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(savingFile)) {
                    return; // ignore request if already in progress
                }
                Intent i = new Intent(this, AudioCacheSaver.class);
                i.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                i.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                savingFile = filename;
                startService(i);
            }
        }
    }

    /**
     * Each CacheStore delegate forwards to the current map. When cache is null, the state after
     * onDestroy, it falls back to an empty item, an empty string, NONE or false.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String item, int progress) {
        if (cache != null) {
            cache.setProgress(item, progress);
        }
    }

    @Override
    public final void setEntryStatus(String item, int total, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setEntryStatus(item, total, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setPath(String key, String filename) {
        if (cache != null) {
            cache.setPath(key, filename);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when a download was handed to FileDownloader or the file is already present.
     * Returns false when cache is null, the URI is empty or storage is not writable. For example,
     * with overwrite false, a cached URI whose file exists is marked READY and announced with
     * ALREADY_IN_CACHE. If that file has been removed from disk, the item is downloaded again
     * under a newly generated path.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                // First check if an exact match is already in app cache
                if (overwrite || !(cache.isCached(uri) && new File(cache.getPath(uri)).exists())) {
                    if (AutoCacheSettings.isStorageWritable()) {
                        // Mark the item as queued
                        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                        // Create cache dir
                        File cacheDir = new File(cache.getCacheDirPath());
                        // mkdirs returns false when the directory already exists; its result is
                        // not checked here.
                        cacheDir.mkdirs();
                        // Generate a default file name
                        String filename = cache.generatePath(uri);
                        // The generated path is stored on the entry first, and the downloader is
                        // then given the path read back from the map.
                        cache.setPath(uri, filename);

                        // Download file
                        Intent i = new Intent(this, FileDownloader.class);
                        i.putExtra(EXTRA_FROM_URI, uri);
                        i.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                        i.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra(AUTOPLAY, autoplay);
                        i.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> blacklist = new ArrayList<>();
                        blacklist.add("text/html");
                        i.putStringArrayListExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                        startService(i);
                        return true;
                    }
                } else {
                    String filename = cache.getPath(uri);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filename, autoplay);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The three error broadcasts fill different extras. This one sends an empty EXTRA_FILE, and
     * broadcastExternalError puts the downloader's message in EXTRA_FILE. The private
     * broadcastError puts the URI in EXTRA_FILE and the message in EXTRA_ERROR_MESSAGE, so a
     * receiver must check both keys to find the text.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        sendBroadcast(i);
    }

    void broadcastExternalError(String message) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, message);
        sendBroadcast(i);
    }

    /**
     * The state goes out as its enum name, for example "DOWNLOADED", so receivers compare strings
     * rather than enum values.
     */
    void broadcastStatus(String key, CacheState status) {
        Intent i = new Intent();
        i.setAction(STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILE, key);
        sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent i = new Intent();
        i.setAction(DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, filename);
        sendBroadcast(i);
    }

    final void broadcastAlreadyInCache(String uri, String filename, boolean autoplay) {
        Intent i = new Intent();
        i.setAction(ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, filename);
        i.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    /**
     * The private CANCELLED action is used for both cancelled saves and cancelled loads, and it
     * carries only the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    /**
     * Uses the same three extras as broadcastAlreadyInCache: source URI, target path and the
     * autoplay flag.
     */
    final void broadcastDownloaded(String uri, String filename, boolean autoplay) {
        Intent i = new Intent();
        i.setAction(DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, filename);
        i.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    final void broadcastDownloading(String uri, String filename) {
        Intent i = new Intent();
        i.setAction(DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, filename);
        sendBroadcast(i);
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public final String getTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    @Override
    public final String generatePath(String key) {
        if (cache != null) {
            return cache.generatePath(key);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the named file unless that exact load is already in flight; the
     * result comes back through AudioCacheLoaderReceiver, which swaps in the loaded map. A new
     * name replaces loadingFile, so a result for the earlier name is then ignored. Nothing happens
     * for an empty name or a null cache.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(loadingFile)) {
                    return; // ignore request if already in progress
                }
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFile = filename;
                startService(i);
                // Once the load has started, a matching pendingFile is cleared so the saver
                // receiver does not start it again.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Switches the service to another cache file; filename must not be null. With nothing loaded
     * yet, it just loads filename. With a different file loaded, it saves that file first and
     * records filename in pendingFile, which the saver receiver loads when the save ends. Asking
     * for the file already loaded clears any pending switch. For example, with loadedFile "a.dat",
     * queueSave("b.dat") saves a.dat, then loads b.dat after the SAVED, CANCELLED or ERROR result
     * for a.dat.
     */
    public final void queueSave(String filename) {
        if (filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheState status = cache.getStatus(uri);
                // Only an entry in the DOWNLOADING state gets a cancel request; a QUEUED entry, or
                // one in any other state, is left alone. Any resulting CANCELLED broadcast is
                // handled in FileDownloaderReceiver.
                if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true for any cached URI once deletion has been handled or started. Returns false
     * when cache is null, the URI is empty, storage is not writable or the entry is not cached.
     * For a file that exists, the real outcome arrives later as a DELETED or ERROR broadcast from
     * the callback, so true does not mean the file is gone.
     */
    public final boolean deleteFile(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (AutoCacheSettings.isStorageWritable()) {
                    if (cache.isCached(uri)) {
                        final String filename = cache.getPath(uri);
                        if (filename != null && filename.length() > 0) {
                            // Delete file
                            // Deletion runs in FileDeleteTask, and the callback updates the cache
                            // and broadcasts the result.
                            if (new File(filename).exists()) {
                                FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cache.setDownloaded(uri, false);
                                            cache.setStatus(uri, CacheState.READY);
                                            broadcastDeleted(uri, filename);
                                        } else {
                                            broadcastError(uri, getString(R.string.unable_to_delete_file, filename));
                                        }
                                    }
                                };
                                new FileDeleteTask(callback).execute(filename);
                            } else {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void broadcastError(String uri, String error) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, error);
        i.putExtra(EXTRA_FILE, uri);
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder constructed with this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Create a new cache if not already done
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Attach a listener to the cache
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                broadcastStatus(key, status);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        // Each receiver is created and registered once, guarded by its null field. The matching
        // saving or loading state is reset at registration, so the service starts with no save or
        // load in flight.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, receivers are registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts sent by other apps do not reach them. Older versions use the plain overload,
     * which has no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the in-flight state cleared before the final save, so
        // that save's result broadcast is never handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Writes the loaded map back under its own name; with nothing loaded, the empty name makes
        // saveCache do nothing. The save intent is built while cache is still set, so the cache is
        // dropped only afterwards.
        saveCache(loadedFile);

        if (cache != null) {
            // Detaches the forwarding listener so the map no longer calls back into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since getAction() is compared without a null
        // check.
        String action = intent.getAction();
        if (action.equals(INTENT_START)) {
            // No action, just start the service
        } else if (action.equals(INTENT_SAVE_CACHE)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to DEFAULT_FILENAME, so a bare save or load
            // command works on the default file.
            saveCache(filename == null || filename.length() == 0 ? DEFAULT_FILENAME : filename);
        } else if (action.equals(INTENT_LOAD_CACHE)) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            loadCache(filename == null || filename.length() == 0 ? DEFAULT_FILENAME : filename);
        } else if (action.equals(INTENT_SET_ITEM)) {
            // Not handled
        } else if (action.equals(INTENT_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            download(uri, overwrite, autoplay);
        } else if (action.equals(INTENT_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding
        return true;
    }
}
