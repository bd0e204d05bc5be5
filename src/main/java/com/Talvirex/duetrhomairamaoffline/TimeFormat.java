/*
 * Turns a millisecond count into minutes-and-seconds text.
 */
package com.Talvirex.duetrhomairamaoffline;

import java.util.Locale;

/**
 * Formats a play position.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", for example 75000 gives "1:15". */
    static String format(int ms) {
        // Negatives count as 0 and leftover milliseconds are dropped, so 59999 gives 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
