/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audio594619 activity;

    UnableToGetTrackInfoRunnable(Audio594619 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
