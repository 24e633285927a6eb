/*
 * Keeps the Audio594656 given at construction and, each time run() is called, removes that
 * activity's dialog 3 before showing the unable_to_get_track_info text for a long duration.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast that track info is unavailable.
 */
final class Audio594656TrackInfoErrorRunnable implements Runnable {
    final Audio594656 audio;

    Audio594656TrackInfoErrorRunnable(Audio594656 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
