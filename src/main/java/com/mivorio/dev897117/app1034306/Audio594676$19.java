/*
 * Ends a failed track-info lookup: closes dialog 3 and shows a long toast instead of opening
 * dialog 2.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594676$19 implements Runnable {
    final Audio594676 audio;

    Audio594676$19(Audio594676 audio594676) {
        audio = audio594676;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
