/*
 * Turns a millisecond time into the player's clock text, dropping any fraction of a second: 65000
 * ms is 65 s and shows as "1:05", and 3725000 ms shows as "1:02:05".
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import java.util.Locale;

/**
 * Playback times as the screens show them: "m:ss", or "h:mm:ss" from an hour up.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** The time of ms milliseconds, whole seconds; a negative time shows as "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because whole hours take their own field; below an hour the minutes
        // stand alone and are not padded.
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
