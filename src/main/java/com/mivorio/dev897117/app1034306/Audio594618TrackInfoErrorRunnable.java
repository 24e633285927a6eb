/*
 * Closes the getting-track-info dialog and shows a long toast saying track info could not be
 * obtained, using the Audio594618 as the Context.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594618TrackInfoErrorRunnable implements Runnable {
    final Audio594618 outer;

    Audio594618TrackInfoErrorRunnable(Audio594618 audio594618) {
        outer = audio594618;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio594618.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
