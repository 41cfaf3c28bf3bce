/*
 * Formats a millisecond duration as clock text.
 */
package com.fendenia.ar.io;

public class TimeFormatter {
    public static String formatDuration(long duration) {
        long seconds = duration / 1000L;
        long hour = seconds / 3600L;
        long min = (seconds % 3600L) / 60L;
        long sec = seconds % 60L;

        String text = "";

        // 3725000 ms gives "01:02:05", 65000 gives "01:05", and anything under one second gives
        // the empty string.
        if (hour > 0L) {
            text = String.format("%02d:%02d:%02d", hour, min, sec);
        } else if (seconds > 0L) {
            text = String.format("%02d:%02d", min, sec);
        }
        return text;
    }
}
