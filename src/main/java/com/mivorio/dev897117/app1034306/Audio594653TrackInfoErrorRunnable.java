/*
 * Ends a track info lookup that gave no result. No info field is changed and the info dialog is
 * never opened from here; only a toast tells the user.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594653TrackInfoErrorRunnable implements Runnable {
    final Audio594653 outer;

    Audio594653TrackInfoErrorRunnable(Audio594653 outer) {
        this.outer = outer;
    }

    /**
     * Removes dialog 3 and shows a long toast instead of an info dialog.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio594653.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
