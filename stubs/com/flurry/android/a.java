package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent. Analytics are not rebuilt: the calls record nothing.
 */
public final class a {

    /** What the agent's listener receives; the stand-in sends it nothing. */
    public interface Listener {
    }

    /** The agent's settings builder. */
    public static final class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }

    public static void a(String version) {
    }

    /** Logs an event with its parameters. */
    public static void a(String eventId, Map<String, String> parameters) {
    }

    public static void a(Listener listener, boolean logEnabled, int logLevel, long sessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean logEvents, int performanceMetrics,
            Context context, String apiKey) {
    }
}
