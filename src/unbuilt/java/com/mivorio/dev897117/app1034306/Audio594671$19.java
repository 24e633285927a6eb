/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594671$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio594671 audio;

    Audio594671$19(Audio594671 audio)
    {
        this.audio = audio;
    }
}
