/*
 * A Runnable that removes the owner activity's dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Audio594626 owner;

	ErrorToastRunnable(Audio594626 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
