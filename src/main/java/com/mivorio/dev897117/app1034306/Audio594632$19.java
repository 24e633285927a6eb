/*
 * Removes dialog 3 from the owning Audio594632 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594632$19 implements Runnable {
    final /* synthetic */ Audio594632 this$0;

    Audio594632$19(Audio594632 audio1) {
        this.this$0 = audio1;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
