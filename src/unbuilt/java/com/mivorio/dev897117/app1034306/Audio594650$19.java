/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594650$19
    implements Runnable
{

    Audio594650$19(Audio594650 audio594650)
    {
        activity = audio594650;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio594650 activity;
}
