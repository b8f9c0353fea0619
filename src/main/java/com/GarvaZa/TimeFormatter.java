package com.GarvaZa;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from an hour on (0 is "0:00").
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int position) {
        long seconds = Math.max(0, position) / 1000L;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            pad(sb, minutes);
        } else {
            sb.append(minutes);
        }
        sb.append(':');
        pad(sb, seconds % 60);
        return sb.toString();
    }

    private static void pad(StringBuilder sb, long value) {
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }
}
