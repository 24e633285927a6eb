/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable {
	final Audio594634 owner;

	UnableToLoadRunnable(Audio594634 owner) {
		this.owner = owner;
	}

	@Override
    public final void run() {
        owner.removeDialog(Audio594634.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
