/*
 * Runnable that replaces dialog 3 with a long toast saying track info could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594668$19 implements Runnable {
	final Audio594668 audio;
	
	Audio594668$19(Audio594668 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
