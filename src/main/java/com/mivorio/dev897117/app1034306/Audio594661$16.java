/*
 * Forwards a finished track-info lookup for one AudioItem to its Audio594661 activity, and on
 * failure keeps the raw data only for error types -3 and -1.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594661$16 implements StreamInfoTask.ItemListener {
    final Audio594661 audio;
    final AudioItem item;

    Audio594661$16(Audio594661 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String badData, int errorType) {
        if (errorType == -3 || errorType == -1)
            audio.mLastBadHtml = badData;
    }
}
