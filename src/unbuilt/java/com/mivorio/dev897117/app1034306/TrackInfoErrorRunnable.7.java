/*
 * Runnable that closes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio594646 activity;
	
	TrackInfoErrorRunnable(final Audio594646 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
