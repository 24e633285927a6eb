/*
 * Runnable for a failed track info lookup: it closes its owner's getting-track-info dialog and
 * tells the user the info could not be obtained.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594624TrackInfoErrorRunnable implements Runnable {
	final Audio594624 owner;

	@Override
	public final void run() {
		owner.removeDialog(Audio594624.DIALOG_GETTING_TRACK_INFO);
		// Shown after dialog 3 is removed, and the message stays on screen for the long toast
		// duration.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	Audio594624TrackInfoErrorRunnable(Audio594624 owner) {
		this.owner = owner;
	}
}
