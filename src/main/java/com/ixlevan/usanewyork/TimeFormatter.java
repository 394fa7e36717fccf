/*
 * Turns a millisecond position into a short clock string, with hours shown only when there is at
 * least one.
 */
package com.ixlevan.usanewyork;

import java.util.Locale;

/**
 * Formats playback positions for the elapsed-time label.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats millis as m:ss, or h:mm:ss from one hour on. Negative values show as "0:00".
     */
    static String format(int millis)
    {
        // Sub-second remainders are dropped and negative values clamp to 0. For example, 3,725,000
        // ms gives 3725 s, which is 1 h 2 min 5 s and formats as "1:02:05". 65,000 ms formats as
        // "1:05", with minutes unpadded when there are no hours.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
