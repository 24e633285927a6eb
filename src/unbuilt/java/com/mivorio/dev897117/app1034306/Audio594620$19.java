/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info is unavailable.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594620$19 implements Runnable {
    final Audio594620 audio;

    Audio594620$19(final Audio594620 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
