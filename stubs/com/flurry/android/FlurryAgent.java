package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent. Analytics are not rebuilt: the calls record nothing.
 */
public final class FlurryAgent {

    /** The agent's settings builder. */
    public static final class Builder {
        public static FlurryAgentListener listener;
        public boolean logEnabled;
        public int logLevel;
        public long continueSessionMillis;
        public boolean captureUncaughtExceptions;
        public boolean pulseEnabled;
        public boolean logEvents;
        public int performanceMetrics;
    }

    public static void setVersionName(String version) {
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void init(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean logEvents, int performanceMetrics,
            Context context, String apiKey) {
    }
}
