/*
 * Removes dialog 3 and shows a toast saying track info could not be got; 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	final Audio594625 activity;

	TrackInfoFailure(Audio594625 audio594625) {
		this.activity = audio594625;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
