/*
 * doInBackground() opens the uri with an empty header map, builds a TrackInfo from the retriever
 * and releases the retriever afterwards. Any runtime failure yields null, which onPostExecute()
 * hands to the callback on the main thread.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file through the framework's MediaMetadataRetriever. Executed
 * with the file's uri; reports to a TrackInfoCallback on the main thread.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file could not be opened or is not audio the framework can read.
            return null;
        } finally {
            // Runs after TrackInfo has been built, on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
