/*
 * Holds one mutable record per cached track whose fields the store sets one at a time; the state
 * enum mixes download stages with playback stages in one value.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * One entry of the audio cache: the file a track is cached in, and the track's download and
 * playback status as the screens show it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Set once the file is completely downloaded; cleared when it is deleted. */
    public boolean downloaded;
    /** The play position within the track. */
    public int progress;
    /** The track's length, in the unit of progress. */
    public int total;

    /** An entry for a key the cache does not hold. */
    public static CacheItem empty() {
        // Each call gives a fresh record with path "" and state NONE, so a caller that changes it
        // cannot affect another caller's copy.
        return new CacheItem();
    }
}
