/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594621$19 implements Runnable {
	final
	Audio594621 outer;

	Audio594621$19(Audio594621 audio594621)
	{
		outer = audio594621;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
