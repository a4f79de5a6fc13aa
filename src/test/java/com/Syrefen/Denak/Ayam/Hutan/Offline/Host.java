package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: runs the services the app starts through real service
 * instances (one a class, created on first use) and delivers posted work and broadcasts.
 */
final class Host {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;

    /** Delivers everything posted to the main looper, broadcasts included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (a playing track's clock among it), running what falls due. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /** Hands the binder of the service an intent names to whoever binds with that intent. */
    void bind(Intent intent) throws Exception {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs every started-service intent recorded so far, as the host would, and idles after each. */
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    /** Destroys the running instance of a service class; the next use creates a fresh one. */
    void restart(Class<? extends Service> type) {
        services.remove(type).destroy();
        idle();
    }

    /** Idles until work finishing on another thread has come back, failing after five seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /** Long-presses a view, picks the entry titled entry from the context menu it opens and runs what that starts. */
    void pick(View view, String entry) throws Exception {
        view.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) shadowOf(menu).clickOnItem(i);
        }
        idle();
        runStartedServices();
    }

    /** Presses the positive button of the alert shown last; returns the alert's message. */
    static String confirm() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(alert).getMessage().toString();
    }

    /** Answers an activity's next permission request as the system does, result for each; returns the permissions asked. */
    static String[] answerPermissions(Activity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    /**
     * Starts a stream server on 127.0.0.1 whose statistics page ("/7.html") is page, sent once release
     * is open (or after 10 s); returns the stream's uri. stopServing() stops it.
     */
    String serveStream(String page, CountDownLatch release) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, page.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page.getBytes());
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    void stopServing() {
        if (server != null) server.stop(0);
    }
}
