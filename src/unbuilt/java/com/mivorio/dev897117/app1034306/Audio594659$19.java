/*
 * Closes dialog 3 on the Audio594659 instance and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594659$19 implements Runnable {
    final Audio594659 audio;

    Audio594659$19(Audio594659 audio594659) {
        this.audio = audio594659;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
