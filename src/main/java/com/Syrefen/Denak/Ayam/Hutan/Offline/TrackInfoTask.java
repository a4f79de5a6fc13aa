/*
 * Gives the background tag lookups a common AsyncTask base with no progress values, plus one
 * shared helper that frees a retriever once a lookup is done with it.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that runs in the background and reports on the main thread. A screen keeps
 * the one under way, so that cancelling the progress dialog or leaving the screen cancels it; a
 * cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Frees what a tag lookup's retriever holds. */
    static void release(MediaMetadataRetriever retriever) {
        // release declares a checked IOException, so catching it here means no caller needs its
        // own try block just to free the retriever.
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is held any more.
        }
    }
}
