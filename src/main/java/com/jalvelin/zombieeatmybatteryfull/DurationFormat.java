/*
 * Turns a span of milliseconds into hours and minutes, "2h 30m", or minutes alone under an hour,
 * "40m"; formatTime can add the seconds, "2h 30m 5s".
 */
package com.jalvelin.zombieeatmybatteryfull;

public class DurationFormat {

    public static String formatDuration(long ms) {
        return formatTime(ms, false);
    }

    public static String formatTime(long ms, boolean seconds) {
        long minutes = ms / 60000;
        String text = minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m";
        return seconds ? text + " " + (ms / 1000 % 60) + "s" : text;
    }
}
