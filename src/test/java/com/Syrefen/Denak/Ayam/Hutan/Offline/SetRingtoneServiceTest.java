/*
 * Runs SetRingtoneService with the extras a screen sends and checks the outcome. A receiver
 * registered before each test records the action of every RINGTONE_SET or ERROR broadcast.
 * setAsRingtone starts the service and lets Host run it. The tests then read the default ringtone
 * setting, the media store row and the recorded actions. The success case copies an asset of the
 * app; the failure case names an asset that does not exist.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order. Each test expects exactly one action.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Listens as the screens' SetRingtoneReceiver does. */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts the service with the extras a screen sends, and runs it as the host would. */
    private void setAsRingtone(String assetUri) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // An ASSET item with an empty folder, so its uri is a file name among the app's assets.
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(assetUri, "Dawn call", "", AudioItem.Kind.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        // Host runs the started intent immediately and idles, so the broadcasts have arrived when
        // this returns.
        new Host().runStartedServices();
    }

    @Test
    public void copiesRegistersAndSetsTheTrackAsTheDefaultRingtone() throws Exception {
        setAsRingtone("Audio267405_1.wav");

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = app.getAssets().open("Audio267405_1.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // The default ringtone's content must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE};
        try (Cursor row = app.getContentResolver().query(ringtone, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row must sit under the standard Ringtones directory and have IS_RINGTONE set to
            // 1.
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(1));
        }
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
    }

    @Test
    public void aTrackWhoseAssetIsMissingEndsInError() throws Exception {
        setAsRingtone("missing.wav");

        // A null uri means no default ringtone was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
    }
}
