/*
 * Listener for one audio item's stream-info load: a result is handed to the activity through
 * access$3100 along with the item, and on error only codes -3 and -1 store the message in the
 * activity's lastLoadError, while any other code is ignored.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594664$16
implements StreamInfoTask.ItemListener {
    final Audio594664 activity;
    final AudioItem item;

    Audio594664$16(Audio594664 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 loadResult) {
        Audio594664.access$3100(this.activity, this.item, loadResult);
    }

    @Override
    public final void onError(String error, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastLoadError = error;
        }
    }
}
