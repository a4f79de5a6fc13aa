/*
 * Defines the keyed store of cache entries that the screens and the download flow read and update,
 * with a single listener told of status changes. Setters each change one part of a key's entry,
 * and readers answer for keys the store lacks with empty values rather than null.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * The audio cache's entries, one a track uri (the key): where its file is, whether it is
 * downloaded, its status and its play progress. AudioCacheMap holds them; AudioCacheService hands
 * the calls on to its map.
 */
public interface CacheStore {

    /** Told of every change of an entry's status. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /** The entry, or an empty one when the key has none. */
    CacheItem getItem(String key);

    /** The directory the cached files are written to. */
    String getCacheDirPath();

    void setListener(Listener listener);

    void setProgress(String key, int progress);

    /**
     * Sets the track length and the status together in one call.
     */
    void setEntryStatus(String key, int total, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setPath(String key, String path);

    /**
     * hasItem tells whether the key has any entry at all, while isCached tells whether that
     * entry's file is complete.
     */
    void setDownloaded(String key, boolean downloaded);

    boolean hasItem(String key);

    /** Whether the key's file has been downloaded. */
    boolean isCached(String key);

    CacheItem.CacheState getStatus(String key);

    /** The key's file, or an empty string when it has none. */
    String getPath(String key);

    /** Where the key's file is written while it downloads, or an empty string when it has no path. */
    String getTempPath(String key);

    /** A new path under the cache directory for the key's file. */
    String generatePath(String key);
}
