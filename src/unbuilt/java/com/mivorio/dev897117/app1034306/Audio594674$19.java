/*
 * Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable
{
	final Audio594674 outer;

	TrackInfoErrorHandler(Audio594674 audio594674) {
		outer = audio594674;

	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
