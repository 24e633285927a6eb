/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
	final Audio594643 activity;

	TrackInfoUnavailable(Audio594643 audioActivity) {
		activity = audioActivity;
	}
	
	@Override
	final public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
