/*
 * Track-info listener for one item: a result is passed to the activity through access$3100, and a
 * failure with error code -1 or -3 stores the returned HTML in lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594631$16 implements StreamInfoTask.ItemListener {
    final Audio594631 activity;
    final AudioItem item;

    Audio594631$16(Audio594631 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio594631.access$3100(activity, item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

}
