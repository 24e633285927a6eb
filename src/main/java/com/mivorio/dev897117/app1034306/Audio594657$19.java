/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594657$19 implements Runnable {
    final Audio594657 this$0;

    Audio594657$19(Audio594657 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        // Close progress dialog
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
