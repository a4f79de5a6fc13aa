/*
 * Drives AudioCacheService only through the intents it is started with and the broadcasts it sends
 * back, against a small HTTP server on the loopback address. Each send starts the service and then
 * has the Host run started services, so the broadcasts for that intent have been recorded when it
 * returns and can be counted. The server counts every request, which lets a test show that a
 * repeated download was answered from the cache without going to the network. The tests cover
 * download, repeat download, delete, saving and reloading the index, and failure on a missing path
 * or an HTML reply.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** The cache service through its intents, with its helper services run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A 20000-byte body that startServer fills with a repeating 0 to 255 pattern, so a copy that
     * is cut short or shifted fails the byte comparison.
     */
    private static final byte[] TONE = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Counts requests on every path the server answers; a download served from the cache must
     * leave it unchanged.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Mounted external storage, which the download test needs because the file is checked
        // under getExternalCacheDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/tone.mp3", "audio/mpeg", TONE);
        // This page is answered with status 200 but as HTML; the failure test expects it to end in
        // ERROR just like a missing path, so a 200 status alone must not count as a download.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the length first gives a fixed-length reply, so the client can tell when the
            // whole body has arrived.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) throws Exception {
        // The value goes under the given extra key, so one helper covers download, delete, load
        // and save.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
        host.runStartedServices();
    }

    /**
     * Collects every matching broadcast the app has sent since the test began, so counts add up
     * across several sends in one test.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Requires exactly one DOWNLOADED broadcast, for this uri, and returns the path it names; a
     * test calls it once, since a second call would see two broadcasts.
     */
    private String download(String uri) throws Exception {
        send(AudioCacheService.INTENT_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        List<Intent> downloaded = broadcasts(AudioCacheService.DOWNLOADED);
        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadStoresTheFileInTheCacheAndASecondOneFindsItThere() throws Exception {
        String uri = url("/tone.mp3");
        String path = download(uri);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The file must sit under the app's external cache directory and hold exactly the served
        // bytes.
        assertTrue(path.startsWith(app.getExternalCacheDir().getPath()));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

        // Asking again for the same uri must broadcast ALREADY_IN_CACHE with the same path, and
        // the server must still have seen only the first request.
        send(AudioCacheService.INTENT_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        List<Intent> already = broadcasts(AudioCacheService.ALREADY_IN_CACHE);
        assertEquals(1, already.size());
        assertEquals(path, already.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, requests.get());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/tone.mp3");
        String path = download(uri);

        send(AudioCacheService.INTENT_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        // The DELETED broadcast is waited for instead of being assumed present after send returns.
        Host.idleUntil(() -> !broadcasts(AudioCacheService.DELETED).isEmpty());

        // The broadcast names the path that was downloaded, and both the file and the service's
        // cache entry are gone.
        assertEquals(path, broadcasts(AudioCacheService.DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.service(AudioCacheService.class).isCached(uri));
    }

    @Test
    public void aSavedIndexLoadsBackInAFreshService() throws Exception {
        String uri = url("/tone.mp3");
        // No index file yet: the load gives an empty cache.
        send(AudioCacheService.INTENT_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        // Loading a missing index still broadcasts LOADED once.
        assertEquals(1, broadcasts(AudioCacheService.LOADED).size());
        String path = download(uri);
        send(AudioCacheService.INTENT_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        assertEquals(1, broadcasts(AudioCacheService.SAVED).size());

        // The restarted service starts with nothing in memory, as hasItem returning false confirms
        // before the saved index is loaded.
        host.restart(AudioCacheService.class);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        assertFalse(fresh.hasItem(uri));
        send(AudioCacheService.INTENT_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");

        // Two LOADED broadcasts in all: the earlier empty load and this one, which brings back the
        // path and the DOWNLOADED state.
        assertEquals(2, broadcasts(AudioCacheService.LOADED).size());
        assertTrue(fresh.isCached(uri));
        assertEquals(path, fresh.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getStatus(uri));
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsInError() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A path the server does not serve, answered 404, and an HTML page must each end in ERROR
        // with neither the final file nor the temporary file left on disk.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
            send(AudioCacheService.INTENT_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
        }
        // One ERROR broadcast per failed uri, and no DOWNLOADED broadcast from either.
        assertEquals(2, broadcasts(AudioCacheService.ERROR).size());
        assertTrue(broadcasts(AudioCacheService.DOWNLOADED).isEmpty());
    }
}
