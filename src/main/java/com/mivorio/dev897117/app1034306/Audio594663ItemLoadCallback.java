/*
 * Relays StreamInfoTask results for one item back to the Audio594663 activity, either passing the
 * loaded result to itemLoaded or storing a failing filename on the activity.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Only statuses -3 and -1 record the filename in failedFilename; any other status is ignored.
 */
final class Audio594663ItemLoadCallback implements StreamInfoTask.ItemListener {
    private final Audio594663 audioItemActivity;
    /**
     * Kept so onLoaded can report which item the result belongs to.
     */
    private final AudioItem item;
    Audio594663ItemLoadCallback(Audio594663 audioItemActivity, AudioItem item) {
        this.audioItemActivity = audioItemActivity;
        this.item = item;
    }
    @Override public final void onError(String filename, int status) {
        if (status == -3 || status == -1) {
            audioItemActivity.failedFilename = filename;
        }
    }
    @Override public final void onLoaded(TrackInfo2 loadResult) {
        audioItemActivity.itemLoaded(item, loadResult);
    }
}
