package com.mivorio.dev897117.app1034306;

/**
 * Opens the item once its data has loaded. Errors only record the url.
 */
final class Audio594637$16 implements StreamInfoTask.ItemListener {

    final Audio594637 audio;
    final AudioItem item;

    Audio594637$16(Audio594637 audio594637, AudioItem item) {
        super();
        this.audio=audio594637;
        this.item=item;
    }

    /**
     * Called when the requested item has been loaded.
     *
     * @param result the loaded result.
     */
    @Override
    public final void onLoaded(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Called when an error happens loading the requested item.
     *
     * @param url       the stream URI that was queried.
     * @param errorCode the error code; -3 and -1 keep the url.
     */
    @Override
    public final void onError(String url, int errorCode) {

        // Only error codes -3 and -1 store the url in lastBadHtml. Any other error code is
        // ignored.
        if ((errorCode == -3 || errorCode == -1)) {
            audio.lastBadHtml = url;
        }
    }
}
