/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent() reads the
 * track, its assets folder and the sound type. copyToSharedStorage() then streams the audio into
 * the public folder for that type and registers it with the media store through insert(). The
 * returned content uri becomes the system default for the type, and the outcome is reported only
 * through the broadcast action, with no extras.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the shared
 * folder for that kind of sound, registers the copy with the media store and sets it as the
 * default of that type. Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Carries the AudioItem as a Parcelable extra.
     */
    public static final String AUDIO_ITEM = "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's assets folder, which an asset track's uri is relative to. */
    public static final String AUDIO_FOLDER = "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both results are broadcast with CATEGORY_DEFAULT and no extras, so receivers learn only
     * whether it worked.
     */
    public static final String RINGTONE_SET = "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            // The copy comes first because the default must point at a media store entry that
            // already holds the file.
            Uri uri = copyToSharedStorage(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            action = ERROR;
        }
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    /** Copies the track into the shared folder for type and returns its media store uri. */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // An asset uri is joined to a non-empty folder, so folder tones and uri a.mp3 open
        // tones/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            // The last segment of the uri serves as the display name and, before Android 10, as
            // the file name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three known types exactly one of these flags is set; any other type sets
            // none of them, yet its file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android 10 the file is placed through RELATIVE_PATH and written through the
            // content resolver; earlier versions write the file directly and give the media store
            // its path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out a stream to it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                uri = insert(values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // The result of mkdirs() is not checked; a folder that is still missing shows up
                // as an IOException from FileOutputStream.
                File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                directory.mkdirs();
                File file = new File(directory, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The media store row is inserted before any bytes are written.
                uri = insert(values);
                // FileOutputStream truncates an existing file of the same name.
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // This finally closes the output and the outer one closes the input, so both are
                // closed when copying fails.
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * A null uri from the resolver is turned into an IOException so the caller broadcasts ERROR.
     */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    /**
     * Any value other than notification or alarm maps to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
