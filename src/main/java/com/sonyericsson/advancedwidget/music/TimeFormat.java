package com.sonyericsson.advancedwidget.music;

import java.util.Locale;

/**
 * Formats playing times as a music player's clock shows them.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time as minutes and two-digit seconds ("3:05"), with hours in front ("1:02:03")
     * once it reaches an hour.
     *
     * @param timeMs The time in milliseconds; the part below a second is dropped.
     * @param alwaysShowHours True to show the hours also for a time below an hour ("0:03:05").
     * @return The formatted time.
     */
    public static String getFormattedTime(long timeMs, boolean alwaysShowHours) {
        // Integer division drops the part below a second: 59999 ms gives 59 seconds, shown as
        // "0:59".
        long seconds = timeMs / 1000;
        long hours = seconds / 3600;
        if (hours > 0 || alwaysShowHours) {
            // With hours shown, the minutes wrap at 60: 3723000 ms gives 1 hour, 2 minutes and 3
            // seconds, "1:02:03". Locale.US keeps the digits ASCII under any default locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // This branch is only reached below an hour, so the minutes stay under 60: 185000 ms gives
        // "3:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
