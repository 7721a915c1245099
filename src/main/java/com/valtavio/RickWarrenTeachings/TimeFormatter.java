/*
 * Turns milliseconds into a play-position string, dropping the fraction of a second and clamping
 * negatives to 0:00. For example, 3,725,000 ms is 3725 s, which gives 1:02:05, and 65,500 ms gives
 * 1:05.
 */
package com.valtavio.RickWarrenTeachings;

import java.util.Locale;

/**
 * Formats a play position: "m:ss" below an hour, "h:mm:ss" from an hour up.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
