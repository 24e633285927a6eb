/*
 * Listener tied to one AudioItem. It passes a loaded TrackInfo2 to showTrackInfo on the owning
 * Audio594632, and for response codes -3 or -1 records the failing url in lastBadHtml; other error
 * codes are ignored.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594632$16 implements StreamInfoTask.ItemListener {
    final /* synthetic */ Audio594632 this$0;
    final /* synthetic */ AudioItem val$file;

    Audio594632$16(Audio594632 audio1, AudioItem audioItem) {
        this.this$0 = audio1;
        this.val$file = audioItem;
    }

    @Override public final void onLoaded(TrackInfo2 result) {
        this.this$0.showTrackInfo(this.val$file, result);
    }

    @Override public final void onError(String url, int response) {
        if (response == -3 || response == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
