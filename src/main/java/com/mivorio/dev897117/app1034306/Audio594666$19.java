/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the toast's Context.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594666$19 implements Runnable {
    final Audio594666 owner;

    Audio594666$19(Audio594666 audio594666) {
        this.owner = audio594666;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
