/*
 * Handles a load for one audio item. A loaded result is passed with the item to the activity's
 * showTrackInfo. A raw result with code -3 or -1 has its content kept in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

// Referenced classes of package com.mivorio.dev897117.app1034306:
//            DownloadManager, AudioItem, Audio594655, LoadResult

final class Audio594655$16 implements DownloadManager.LoadCallback {

    final Audio594655 activity;
    final AudioItem audioItem;

    Audio594655$16(Audio594655 audio, AudioItem audioitem) {
        activity = audio;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        activity.showTrackInfo(audioItem, loadresult);
    }

    @Override
    public final void onResult(String content, int code) {
        if (code == -3 || code == -1){
            activity.lastBadHtml = content;
        }
    }
}
