/*
 * Listener bound to one AudioItem. It hands received track info to the owning Audio594620 for
 * display and, on some errors, records the failing string.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594620$16 implements StreamInfoTask.ItemListener {
    final Audio594620 audio;
    private final AudioItem item;

    Audio594620$16(final Audio594620 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo2 trackInfo2) {
        this.audio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store s in lastBadUrl; other codes are ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadUrl = s;
        }
    }
}
