package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

/**
 * Runnable that closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio594641$19 implements Runnable{
    final Audio594641 activity;

    Audio594641$19(Audio594641 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
