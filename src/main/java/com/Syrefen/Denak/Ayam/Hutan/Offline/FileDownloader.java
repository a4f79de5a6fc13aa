/*
 * Takes download requests as intents on an IntentService worker, streams each response into a
 * ".part" file and renames it into place when complete. Each stage is broadcast under an action
 * made of a shared prefix plus the stage's name. Requests run one after another. Cancelling works
 * through two volatile fields: the worker sets currentUri and cancelled for the download in hand,
 * and onStartCommand, on the main thread, checks the uri and sets the flag. Every broadcast
 * carries the source uri so a receiver can match it to its entry.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a file into the path it is given, one file at a time on its worker thread, and tells
 * how it went through broadcasts: DOWNLOADING once the server has answered with an acceptable
 * file, then DOWNLOADED, CANCELLED or ERROR. The file is written beside its path first and takes
 * the path's name only when complete. A CANCEL for the file being downloaded stops it.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.action.CANCEL";
    public static final String EXTRA_ACCEPT_HEADER = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String BROADCAST = "com.Syrefen.Denak.Ayam.Hutan.Offline.FileDownloader.broadcast.";
    /** Added to the path while its file is being written. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Set only while onHandleIntent downloads and cleared in its finally, so a CANCEL for a uri
     * still queued or already finished matches nothing and is dropped.
     */
    private volatile String currentUri;
    /**
     * Written on the main thread and read in the worker's copy loop; volatile lets the loop see
     * the change on its next pass.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL is seen here, on the main thread, while the worker is busy with the download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The CANCEL is still passed on, so it also lands in the worker's queue, where
        // onHandleIntent returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // already acted on in onStartCommand
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        currentUri = fromUri;
        // Reset for each request, so a cancellation of the previous download cannot stop this one.
        cancelled = false;
        // With toPath /cache/a.mp3, the data goes to /cache/a.mp3.part until it is complete.
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 is reported as ERROR; no file exists yet, so nothing needs
            // deleting.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; a
            // missing Content-Type gives "", which is still checked against the list.
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(fromUri, getString(R.string.download_unacceptable_type, mimeType));
                return;
            }
            // Sent only after the status and type checks pass, so DOWNLOADING always means the
            // file is about to be written.
            sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is tested before each read, so a cancel takes effect within one
                // 8192-byte buffer, or as soon as a blocked read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // A cancelled partial file is deleted and never renamed, so toPath only ever names a
            // complete file.
            if (cancelled) {
                temp.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else if (temp.renameTo(new File(toPath))) {
                // AUTOPLAY is copied from the request onto DOWNLOADED, so the receiver learns
                // whether to start playing what it asked for.
                sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                        .putExtra(AudioCacheService.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false)));
            } else {
                // A failed rename goes through the catch below, which deletes the temp file and
                // reports ERROR like any other I/O failure.
                throw new IOException(getString(R.string.download_not_stored, toPath));
            }
        } catch (IOException e) {
            temp.delete();
            // URL, connection and stream failures all end here, and the message sent is the
            // exception's text.
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared so that a CANCEL arriving after this download has ended cannot match it.
            currentUri = null;
        }
    }

    private Intent broadcast(String what, String fromUri) {
        // The action is the prefix plus the stage name, for example the prefix followed by ERROR,
        // so receivers filter each stage separately.
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        return i;
    }

    private void broadcastError(String fromUri, String message) {
        sendBroadcast(broadcast("ERROR", fromUri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }
}
