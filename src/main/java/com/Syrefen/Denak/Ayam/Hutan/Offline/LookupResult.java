/*
 * Carries one immutable snapshot of a stream server's figures, set once in the constructor, with a
 * single shared instance standing for a failed lookup.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * The figures a stream server publishes on its statistics page, as read by a CacheLookupTask.
 */
public class LookupResult {
    /**
     * Built once with a blank title and all figures zero, so its status also reads as not sending.
     */
    private static final LookupResult EMPTY = new LookupResult("", 0, 0, 0, 0, 0, 0);

    private final String title;
    /** Non-zero while the server is sending the stream. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;

    /**
     * Package-private, so CacheLookupTask's parse builds these; it passes the figures in this
     * order, which differs from the order of the page's fields.
     */
    LookupResult(String title, int status, int currentListeners, int uniqueListeners,
                 int peakListeners, int maxListeners, int bitrate) {
        this.title = title;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The result that stands for no figures. Always the same instance: screens test it with ==. */
    public static LookupResult empty() {
        return EMPTY;
    }

    /** The title the server shows for what it is sending; empty when it shows none. */
    public String getTitle() {
        return title;
    }
}
