/*
 * When run, removes the owning Audio594644 activity's getting-track-info dialog, then shows a long
 * toast saying the track info could not be obtained.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594644TrackInfoErrorRunnable implements Runnable
{
	/**
	 * Supplies both the dialog to remove and the Context for the toast.
	 */
	final Audio594644 owner;

	Audio594644TrackInfoErrorRunnable(final Audio594644 audio594644)
	{
		owner = audio594644;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(Audio594644.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
