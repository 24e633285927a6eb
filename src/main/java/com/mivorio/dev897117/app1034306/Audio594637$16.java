package com.mivorio.dev897117.app1034306;

/**
 * Opens the item once its data has loaded. Errors only record a message.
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
        audio.openURI(item, result);
    }

    /**
     * Called when an error happens loading the requested item.
     *
     * @param errorMessage message describing the error.
     * @param errorCode    the error code; -3 and -1 keep the message.
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {

        // Only error codes -3 and -1 store the message in lastBadHtml. Any other error code is
        // ignored.
        if ((errorCode == -3 || errorCode == -1)) {
            audio.lastBadHtml = errorMessage;
        }
    }
}
