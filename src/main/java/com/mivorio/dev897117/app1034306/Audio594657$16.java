package com.mivorio.dev897117.app1034306;

final class Audio594657$16 implements StreamInfoTask.ItemListener {
    final Audio594657 this$0;
    final AudioItem val$item;

    Audio594657$16(Audio594657 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only these two reasons keep the url in lastBadHtml; other failure codes are
        // ignored.
        if (reason == -3 || reason == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
