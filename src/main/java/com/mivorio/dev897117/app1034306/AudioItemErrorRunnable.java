/*
 * Runnable that, when run, removes the activity's getting-track-info dialog and shows a long toast
 * saying track info could not be obtained.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class AudioItemErrorRunnable implements Runnable
{
	final Audio594662 activity;

    AudioItemErrorRunnable(Audio594662 activity)
    {
        this.activity = activity;
    }

	public final void run()
	{
        activity.removeDialog(Audio594662.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(activity, R.string.unable_to_get_track_info,
                                 Toast.LENGTH_LONG).show();
	}
}
