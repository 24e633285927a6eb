/*
 * Forwards the result of a stream-info lookup for one item to the activity. A result goes to
 * itemLoaded, only error codes -3 and -1 keep the error text in lastBadHtml, and other errors are
 * dropped.
 */
package com.mivorio.dev897117.app1034306;

final class ItemResultListener implements StreamInfoTask.ItemListener {
    final Audio594656 audio;
    final AudioItem item;

    ItemResultListener(Audio594656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onLoaded(TrackInfo2 info) {
        audio.itemLoaded(item, info);
    }

    @Override
	public final void onError(String error, int statusCode) {
        if ((statusCode == -3) || (statusCode == -1)) {
            audio.lastBadHtml = error;
        }
    }
}
