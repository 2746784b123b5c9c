/*
 * Turns a millisecond count into an unpadded minutes field and a two-digit seconds field.
 */
package com.galvotor.djbadliar;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param millis a position or duration in milliseconds
     * @return minutes and seconds, such as "0:00" or "61:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Integer division drops fractions and minutes never roll into hours. For example, 1999 ms
        // gives 1 s and "0:01", and 3665000 ms gives 3665 s and "61:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
