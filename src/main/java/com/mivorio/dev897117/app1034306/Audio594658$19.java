/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594658$19 implements Runnable {
    final Audio594658 activity;

    Audio594658$19(Audio594658 a1) {
        activity = a1;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
