/*
 * Bridges a StreamInfoTask callback to the captured outer object and item: loaded info is applied
 * to that item, and some errors record their url on the outer object.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594665$16 implements StreamInfoTask.ItemListener {
    final Audio594665 outer;
    final AudioItem val$item;

    Audio594665$16(Audio594665 audio594665, AudioItem audioitem) {
        outer = audio594665;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        outer.applyItemInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store the url. Any other code is ignored.
        if (code == -3 || code == -1) {
            outer.errorMessage = url;
        }
    }
}
