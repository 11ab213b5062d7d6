package com.solvelor.music;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss" for a time in milliseconds ("h:mm:ss" from an hour on). */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
