/*
 * Passes a stream info result for one item to Audio594673. On error code -3 or -1 it stores the
 * URL in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594673$16 implements StreamInfoTask.ItemListener {

    final Audio594673 audio;
    final AudioItem audioItem;
    
	Audio594673$16(Audio594673 audio, AudioItem audioItem) {
		this.audio = audio;
        this.audioItem = audioItem;
	}

    @Override
    public final void onLoadResult(TrackInfo2 streamInfo) {
        audio.onTrackInfo2(audioItem, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
