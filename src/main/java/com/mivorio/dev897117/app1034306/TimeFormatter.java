package com.mivorio.dev897117.app1034306;

import java.util.Locale;

/**
 * Formats playback times for the player bar.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "M:SS", e.g. 75000 gives "1:15". */
    static String format(int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
