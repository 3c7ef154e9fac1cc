package com.lorrerel.klash;

import java.util.Locale;

/**
 * Formats a play position or duration in milliseconds as the screens show it: "m:ss", or
 * "h:mm:ss" from one hour on. Negative values read as 0:00.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
