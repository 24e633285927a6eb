/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594628$19 implements Runnable
{
    final Audio594628 owner;

	Audio594628$19(Audio594628 audio594628)
	{
		owner = audio594628;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
