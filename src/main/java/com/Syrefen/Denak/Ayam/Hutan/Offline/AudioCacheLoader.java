/*
 * An IntentService that loads the cache index on its worker thread and answers with one broadcast
 * carrying the FILENAME extra, so a receiver can tell which index it concerns. The file holds the
 * raw bytes of an AudioCacheMap parcel, which are unmarshalled into a Parcel and read back through
 * the map's CREATOR.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the cache index file AudioCacheSaver wrote and broadcasts LOADED
 * with it. No file yet means an empty cache, which loads too; a file that cannot be read gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent i = new Intent(BROADCAST + "LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = new AtomicFile(getFileStreamPath(filename)).readFully();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // CREATOR reads from the start.
            parcel.setDataPosition(0);
            i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (FileNotFoundException e) {
            i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            // An unreadable index: bad bytes surface as runtime exceptions from the parcel.
            i.setAction(BROADCAST + "ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(i);
    }
}
