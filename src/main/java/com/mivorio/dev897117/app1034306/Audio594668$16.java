/*
 * Listener for one AudioItem's stream lookup: a result goes to the activity's handleStreamInfo;
 * errors with code -3 or -1 store their message, and other codes are dropped.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594668$16 implements StreamInfoTask.ItemListener {
	final Audio594668 audio;
	final AudioItem audioItem;
	
	Audio594668$16(Audio594668 activity, AudioItem audioitem) {
        audio = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        audio.handleStreamInfo(audioItem, trackinfo2);
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1){
            audio.streamErrorMessage = message;
        }
    }
}
