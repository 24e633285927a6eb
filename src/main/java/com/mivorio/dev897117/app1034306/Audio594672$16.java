/*
 * Passes loaded stream info for one item to Audio594672 through access$3100. On error codes -3 or
 * -1 it stores the message in trackInfoError and ignores any other code.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594672$16 implements StreamInfoTask.ItemListener {
    final Audio594672 audio;
    final AudioItem item;

    Audio594672$16(final Audio594672 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo) {
        Audio594672.access$3100(audio, item, trackInfo);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCode) {
        if(errorCode == -3 || errorCode == -1) { audio.trackInfoError = errorMsg; }
    }
}
