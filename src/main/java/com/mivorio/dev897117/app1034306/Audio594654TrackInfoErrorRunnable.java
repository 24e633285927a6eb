/*
 * Failure path of the track info lookup. Posted as a Runnable, it removes dialog 3 from the given
 * Audio594654 screen and shows a long error toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Unlike the success paths, this leaves trackInfoLoaded and the track info fields untouched.
 */
final class Audio594654TrackInfoErrorRunnable implements Runnable {
	private final Audio594654 audio;

	Audio594654TrackInfoErrorRunnable(Audio594654 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
