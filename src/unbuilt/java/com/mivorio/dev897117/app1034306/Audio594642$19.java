/*
 * Closes dialog 3 and tells the user with a toast that track info could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594642$19 implements Runnable
{

	Audio594642$19(Audio594642 audio594642)
	{
		owner = audio594642;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio594642 owner;
}
