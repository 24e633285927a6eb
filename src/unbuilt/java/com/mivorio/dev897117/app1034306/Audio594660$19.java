/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594660$19 implements Runnable {
	final Audio594660 outer;

	Audio594660$19(final Audio594660 owner) {
		outer = owner;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
