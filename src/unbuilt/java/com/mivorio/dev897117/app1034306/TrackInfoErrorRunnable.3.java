/*
 * Closes waiting dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio594638 activity;
	
	TrackInfoErrorRunnable(Audio594638 audio594638) {
		activity = audio594638;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
