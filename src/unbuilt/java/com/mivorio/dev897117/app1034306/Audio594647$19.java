/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast in the
 * Audio594647 context.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594647$19 implements Runnable
{
    final Audio594647 audio;

    Audio594647$19(final Audio594647 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
