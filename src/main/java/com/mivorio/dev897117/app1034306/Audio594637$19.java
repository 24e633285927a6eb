/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594637$19 implements Runnable {

    final Audio594637 audio;

    Audio594637$19(Audio594637 audio594637) {
        super();
        this.audio=audio594637;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
