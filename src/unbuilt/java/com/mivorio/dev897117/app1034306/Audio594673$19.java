/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594673$19 implements Runnable {

    final Audio594673 audio;
    
	Audio594673$19(Audio594673 audio) {
		this.audio = audio;
	}

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                    
    }
}
