/*
 * Turns a millisecond count into minutes and seconds text, with the seconds always padded to two
 * digits.
 */
package com.mivorio.dev893577.app1071762;

/** Formats a play time for the music controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15". */
    public static String format(long millis) {
        // Negative input reads as 0:00, and the division truncates, so 1999 gives 0:01.
        long seconds = Math.max(0, millis) / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
