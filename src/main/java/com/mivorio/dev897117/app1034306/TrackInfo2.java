package com.mivorio.dev897117.app1034306;

/**
 * The Shoutcast status of a live stream, as its server's 7.html page gives it.
 */
final class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** 0 = offline, any other value = online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfo2(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
            int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song now playing; "" when none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The one "no status" value; callers compare it by identity. */
    static TrackInfo2 empty() {
        return EMPTY;
    }
}
