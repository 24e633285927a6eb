/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoErrorRunnable
      implements Runnable
{
    final Audio594677 owner;

    TrackInfoErrorRunnable(Audio594677 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
