/*
 * Dismisses the owner's DIALOG_GETTING_TRACK_INFO dialog and shows a long toast saying track info
 * could not be got.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio594648 owner;

	TrackInfoErrorRunnable(final Audio594648 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio594648.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
