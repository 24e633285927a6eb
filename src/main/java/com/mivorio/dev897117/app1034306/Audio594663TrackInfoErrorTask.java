/*
 * Runnable that reports a failed track info lookup: it closes the progress dialog and tells the
 * user with a toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the info fields and trackInfoShown are left unchanged.
 */
final class Audio594663TrackInfoErrorTask implements Runnable {
    private final Audio594663 audioItemActivity;
    Audio594663TrackInfoErrorTask(Audio594663 audioItemActivity) {
        this.audioItemActivity = audioItemActivity;
    }
    @Override public final void run() {
        // Uses removeDialog rather than dismissDialog, so the dialog is rebuilt the next time it
        // is shown.
        audioItemActivity.removeDialog(Audio594663.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audioItemActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
