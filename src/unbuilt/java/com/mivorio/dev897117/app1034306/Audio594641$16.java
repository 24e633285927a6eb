package com.mivorio.dev897117.app1034306;

/**
 * DownloadManager.LoadCallback that shows the track info of an item once it has been loaded.
 */
final class Audio594641$16 implements DownloadManager.LoadCallback {
    final Audio594641 activity;
    final AudioItem item;

    Audio594641$16(Audio594641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastFailedHtml = url;
    }
}
