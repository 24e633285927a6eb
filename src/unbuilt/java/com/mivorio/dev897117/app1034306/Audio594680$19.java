/*
 * Removes dialog 3 and reports in a toast that track info could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594680$19 implements Runnable{
	 final Audio594680 outer;

	    Audio594680$19(Audio594680 activity)
	    {
	       outer = activity;
	    }

	@Override
	public final void run() {
		         outer.removeDialog(3);
		         // Duration 1 is Toast.LENGTH_LONG.
		         Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
