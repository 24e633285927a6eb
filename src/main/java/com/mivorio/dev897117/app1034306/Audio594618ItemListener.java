/*
 * Listens to a StreamInfoTask for one Audio594618 and AudioItem. Loaded info is passed to
 * showTrackInfo for that item. On error codes -3 or -1 the error string is kept in
 * outer.lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594618ItemListener implements StreamInfoTask.ItemListener {
    final Audio594618 outer;
    final AudioItem item;

    Audio594618ItemListener(Audio594618 audio594618, AudioItem audioitem) {
        outer = audio594618;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }
}
