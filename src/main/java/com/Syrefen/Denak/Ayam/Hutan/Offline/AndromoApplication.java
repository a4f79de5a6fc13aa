/*
 * Sets up process-wide state when the app starts. attachBaseContext installs MultiDex before
 * anything else runs. onCreate then keeps the application context and resources in static fields,
 * configures and starts Flurry analytics, and finally calls Bootstrap.initialize. getAppContext
 * returns null until onCreate has run.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private a sdk;
    private static Context appContext;
    private static Resources resources;

    /**
     * Get the global app context.
     *
     * @return the global app context
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, so classes in secondary
        // dex files can be loaded by onCreate and by later code.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sdk = a.a;
        resources = getResources();
        appContext = getApplicationContext();

        com.flurry.android.FlurryAgent.setVersionName("5.0.11");
        com.flurry.android.FlurryAgent.Builder builder = new com.flurry.android.FlurryAgent.Builder();
        builder.logEnabled = false;
        builder.logLevel = Log.VERBOSE;
        // The listener is kept in a static Builder field and passed to init along with the
        // builder's other settings.
        com.flurry.android.FlurryAgent.Builder.listener = new ListenerImpl();
        com.flurry.android.FlurryAgent.init(com.flurry.android.FlurryAgent.Builder.listener, builder.logEnabled, builder.logLevel,
                builder.continueSessionMillis, builder.captureUncaughtExceptions, builder.pulseEnabled, builder.logEvents,
                builder.performanceMetrics, this, "FLURRY_API_KEY");

        Bootstrap.initialize();
    }
}
