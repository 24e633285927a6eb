package com.mivorio.dev897117.app1034306;

/**
 * Stand-in for the analytics service, which this build does not include: no event is sent.
 */
public final class Analytics {

    private Analytics() {
    }

    /** Would send the event, e.g. ("Audio", "Play", screen name). */
    public static void logEvent(String category, String action, String label) {
    }
}
