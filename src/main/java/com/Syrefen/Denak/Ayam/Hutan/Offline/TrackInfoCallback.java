package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Receives, on the main thread, the tags read by an AssetDescriptorTask or a RemoteInfoTask.
 */
public interface TrackInfoCallback {

    /** The track's tags, or null when the file could not be opened or read. */
    void onTrackInfo(TrackInfo info);
}
