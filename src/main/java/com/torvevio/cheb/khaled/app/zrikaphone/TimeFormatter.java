package com.torvevio.cheb.khaled.app.zrikaphone;

import java.util.Locale;

/**
 * Formats a playback time.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss when there are hours. Example: 61000 gives 1:01, 3723000 gives 1:02:03. */
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
