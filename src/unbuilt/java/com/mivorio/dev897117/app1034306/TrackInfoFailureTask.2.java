package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast. The owner serves as the toast's Context.
 */
final class TrackInfoFailureTask implements Runnable {
	private final Audio594669 owner;
	
	TrackInfoFailureTask(Audio594669 owner) {
		this.owner = owner;
	}

	// Must be public in order to implement Runnable.
	@Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
