/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594672$19 implements Runnable {
    final Audio594672 audio;

    Audio594672$19(final Audio594672 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
