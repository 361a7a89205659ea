/*
 * Formats milliseconds as minutes:seconds with two-digit seconds, e.g. 125000 gives "2:05";
 * minutes can exceed 59.
 */
package com.renriria.rilexingmusicofflinee;

public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
