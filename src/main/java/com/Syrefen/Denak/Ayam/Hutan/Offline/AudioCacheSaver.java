/*
 * An IntentService that marshalls the map handed in the AUDIO_CACHE extra and stores the bytes
 * through AtomicFile. It then broadcasts the outcome with the FILENAME extra so the sender can
 * match it; AudioCacheLoader reads the same file back.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is handed to the cache index file (a private app file, named by
 * the FILENAME extra), as the map's parcel, and broadcasts SAVED or ERROR. The file is replaced
 * whole, so a failed write leaves the earlier index.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        Parcel parcel = Parcel.obtain();
        FileOutputStream out = null;
        // The result starts as SAVED, and only an IOException turns it to ERROR.
        String result = "SAVED";
        try {
            map.writeToParcel(parcel, 0);
            // Once startWrite has begun, failWrite discards the partial write and brings back the
            // earlier index, while finishWrite commits the new one.
            out = file.startWrite();
            out.write(parcel.marshall());
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
