package com.mivorio.dev897117.app1034306;

/**
 * Ties a download callback to one item and its owner.
 */
final class Audio594681$16 implements StreamInfoTask.ItemListener {
    final Audio594681 owner;
    final AudioItem item;

    Audio594681$16(Audio594681 audio594681, AudioItem audioItem) {
        this.owner = audio594681;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }
}
