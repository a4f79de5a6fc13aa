/*
 * Acts as the Android host for Robolectric tests. Each service class has one controller in a map,
 * so every start, bind and lookup of a class reaches the same instance until restart drops it.
 * Started intents are drained from the shadow application's queue and handed to that instance, and
 * the static helpers advance the main looper so posted work and broadcasts arrive before a test
 * asserts.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: runs the services the app starts through real service
 * instances (one a class, created on first use) and delivers posted work and broadcasts.
 */
final class Host {
    /**
     * Keyed by the concrete class. An entry exists from the first service() call until restart
     * removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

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
        // computeIfAbsent builds and calls create() only on the first request for a type, so
        // onCreate runs once per instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /** Hands the binder of the service an intent names to whoever binds with that intent. */
    void bind(Intent intent) throws Exception {
        // The intent must name a component. The instance's onBind result is registered, so a later
        // bindService with an equal intent receives that binder.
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
                // onHandleIntent is protected, so it is found by reflection and made accessible.
                // getDeclaredMethod searches only the named class, so the method must be declared
                // there rather than inherited. Calling it directly runs the work on the test
                // thread.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every intent gets flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent delivers that intent's broadcasts before the next intent
            // runs.
            idle();
        }
    }

    /** Destroys the running instance of a service class; the next use creates a fresh one. */
    void restart(Class<? extends Service> type) {
        // The type must have an instance. Removing its entry makes the next service() call build a
        // new one.
        services.remove(type).destroy();
        idle();
    }

    /** Idles until work finishing on another thread has come back, failing after five seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass checks the condition, then the deadline, then idles so results posted back
        // from the other thread run, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
}
