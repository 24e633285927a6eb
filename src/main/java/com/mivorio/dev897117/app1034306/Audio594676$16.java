/*
 * Relays one item's stream-info result to Audio594676: successful loads go to handleLoadResult
 * with the item, and some errors record the url.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594676$16 implements StreamInfoTask.ItemListener {
    final Audio594676 audio;
    final AudioItem item;

    Audio594676$16(Audio594676 audio594676, AudioItem audioItem) {
        audio = audio594676;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 loadResult) {
        // The item is captured at construction, so the result is tied to the item that started the
        // request.
        audio.handleLoadResult(item, loadResult);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url; every other code is ignored.
        if ((code == -3)
                || (code == -1))
            audio.streamErrorMessage = url;
    }
}
