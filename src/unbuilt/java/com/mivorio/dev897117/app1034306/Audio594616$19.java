/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594616$19 implements Runnable
{
    final Audio594616 activity;

    Audio594616$19(Audio594616 audio594616)
    {
        activity = audio594616;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
