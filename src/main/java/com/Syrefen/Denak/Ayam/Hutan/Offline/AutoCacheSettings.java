/*
 * Derives every cache switch from one check, whether external storage is mounted and writable,
 * with each method handing off to the one before it.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.Environment;

/**
 * When the audio cache may write its files.
 */
public final class AutoCacheSettings {

    private AutoCacheSettings() {
    }

    /** The cache lives on the shared (external) storage, which can be written only while mounted. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The screens keep their tracks' cache records in step with the files only while it can be written. */
    public static boolean isCacheEnabled() {
        // The three flags all rest on the storage state, so they change together whenever the
        // storage is unmounted or remounted.
        return isStorageWritable();
    }

    /** Tracks queued for the cache are downloaded as soon as the cache can take them. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
