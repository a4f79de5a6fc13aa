/*
 * Reads tag data off the main thread. doInBackground points a retriever at the descriptor's byte
 * range and builds a TrackInfo, and on both success and failure it releases the retriever and
 * closes the descriptor. onPostExecute then hands the result, which is null on failure, to the
 * callback on the main thread.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets through the framework's
 * MediaMetadataRetriever. Executed with the asset's AssetFileDescriptor, which it closes; reports
 * to a TrackInfoCallback on the main thread.
 */
public class AssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetDescriptorTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and any others passed to execute are ignored.
        AssetFileDescriptor asset = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset opened through openFd shares its
            // file descriptor with the whole package file, so only that slice belongs to the
            // asset.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not audio the framework can read.
            return null;
        } finally {
            // Release and close sit in finally, so they also run after the early null return.
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // Closed already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
