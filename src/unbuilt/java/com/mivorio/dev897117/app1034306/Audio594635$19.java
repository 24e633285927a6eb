/*
 * Runnable for the owning activity that removes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594635$19 implements Runnable {

	final Audio594635 owner;
	
	Audio594635$19(Audio594635 activity) {
		owner = activity;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
