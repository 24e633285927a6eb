/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be got; the
 * literal 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio594629 owner;

    TrackInfoErrorRunnable(Audio594629 audio594629) {
        owner = audio594629;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
