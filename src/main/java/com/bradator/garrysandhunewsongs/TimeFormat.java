/*
 * Turns a millisecond count into a clock-style string whose hour field appears only from 3600
 * seconds on.
 */
package com.bradator.garrysandhunewsongs;

import java.util.Locale;

/**
 * Formats a track time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int ms) {
        // Zero or negative input gives "0:00". Integer division drops the milliseconds, so 3725999
        // gives 3725 seconds and "1:02:05". Locale.US keeps the digits ASCII.
        int seconds = ms > 0 ? ms / 1000 : 0;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
