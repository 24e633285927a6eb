/*
 * Runs after a failed track info lookup: it removes dialog 3 of the given Audio594675 and shows a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594675TrackInfoErrorTask implements Runnable {
	final Audio594675 audio;

	Audio594675TrackInfoErrorTask(final Audio594675 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only the dialog is removed. No track info field is changed.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
