/*
 * Holds only the LoadCallback contract for a statistics-page load; the private constructor means
 * the holder itself is never made. Under that contract a load that gives no figures calls onError
 * first, with a code and any page text, and then onLoaded with an empty result, so a listener can
 * finish its work in onLoaded alone and use onError only for the message.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Holds the callback of a page load: the stream server's statistics page that a CacheLookupTask
 * reads.
 */
public final class TransferHelper {

    /** Receives the outcome of a load on the main thread. */
    public interface LoadCallback {

        /**
         * Called once when the load is over: with the figures read from the page, or with
         * LookupResult.empty() when there were none.
         */
        void onLoaded(LookupResult result);

        /**
         * Called before onLoaded when the page gave no figures, with one of CacheLookupTask's codes:
         * ERROR_NOT_STATISTICS with the page's text when it is not a statistics page, ERROR_REFUSED
         * with the text the server answered when it refused the request, ERROR_NO_PAGE with null
         * when no page could be read at all.
         */
        void onError(String html, int code);
    }

    private TransferHelper() {
    }
}
