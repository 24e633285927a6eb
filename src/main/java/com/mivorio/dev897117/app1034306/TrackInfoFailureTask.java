/*
 * Runnable that removes dialog 3 from its Audio594651 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio594651 this$0;

	TrackInfoFailureTask(Audio594651 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
