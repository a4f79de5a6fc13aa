/*
 * Tests two background tasks. lookUp serves a fixed page at /7.html from a local HttpServer, runs
 * CacheLookupTask on a stream URL at the same address, and stores what its callback receives in
 * fields. The third test registers artist and album tags with ShadowMediaMetadataRetriever for an
 * asset's file descriptor and runs AssetDescriptorTask on it. finish waits for each task and then
 * idles the main looper, so results posted back arrive before the asserts.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    /**
     * These stay null or 0 when their callback is not called. In the success test, errorCode 0
     * therefore shows onError did not report a code.
     */
    private LookupResult loaded;
    private String errorHtml;
    private int errorCode;

    @After
    public void stopServer() {
        // server stays null in tests that never call lookUp.
        if (server != null) server.stop(0);
    }

    /** Serves page as the statistics page of a stream on 127.0.0.1 and looks the stream up. */
    private void lookUp(String page) throws Exception {
        // Port 0 asks the system for a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        CacheLookupTask task = new CacheLookupTask(new TransferHelper.LoadCallback() {
            @Override
            public void onLoaded(LookupResult result) {
                loaded = result;
            }

            @Override
            public void onError(String html, int code) {
                errorHtml = html;
                errorCode = code;
            }
        });
        // The URL points at /;stream.mp3, and any other path gets a 404. The page is therefore
        // reached only if the task asks for /7.html on the same host and port.
        finish(task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"));
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 10 s for the background work, throwing TimeoutException after that. Idling
        // then delivers the result posted to the main looper.
        task.get(10, TimeUnit.SECONDS);
        Host.idle();
    }

    @Test
    public void cacheLookupReadsTheStreamServersFigures() throws Exception {
        // Per the asserts, 12,1,30,100,9,128 are current listeners, status, peak, max, unique and
        // bitrate. Everything after the sixth comma, commas included, is the title.
        lookUp("<html><body>12,1,30,100,9,128,Dawn chorus, live</body></html>");

        assertEquals("Dawn chorus, live", loaded.getTitle());
        assertEquals(1, loaded.status);
        assertEquals(12, loaded.currentListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(30, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals(0, errorCode);
    }

    @Test
    public void aPageWithoutFiguresComesBackAsAnErrorWithThePage() throws Exception {
        String page = "<html><body>Stream unavailable</body></html>";
        lookUp(page);

        assertEquals(-1, errorCode);
        assertEquals(page, errorHtml);
        // loaded must be the very object LookupResult.empty() returns.
        assertSame(LookupResult.empty(), loaded);
    }

    @Test
    public void assetDescriptorTaskReadsTheAssetsTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio267405_1.wav");
        // This descriptor, offset and length must match what the task passes to the retriever, or
        // the registered tags are not found.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest calls");
        final TrackInfo[] read = new TrackInfo[1];

        finish(new AssetDescriptorTask(info -> read[0] = info).execute(asset));

        assertEquals("Red junglefowl", read[0].artist);
        assertEquals("Forest calls", read[0].album);
        // No year tag was registered, so year stays null.
        assertNull(read[0].year);
    }
}
