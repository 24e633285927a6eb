/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the outer object
 * serves as the toast's Context.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594665$19 implements Runnable {
    final Audio594665 outer;

    Audio594665$19(Audio594665 audio594665) {
        outer = audio594665;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
