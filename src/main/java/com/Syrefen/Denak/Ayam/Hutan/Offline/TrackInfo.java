/*
 * Reads the artist, album and year tags from a MediaMetadataRetriever once, in the constructor,
 * into final fields that the info dialog reads later. The retriever must already have its data
 * source set when the object is made.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog shows. A tag the file does not carry is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the file that retriever has been set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
