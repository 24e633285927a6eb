/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message
 * on the owner.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594681$19 implements Runnable {
    final Audio594681 owner;

    Audio594681$19(Audio594681 audio594681) {
        this.owner = audio594681;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
