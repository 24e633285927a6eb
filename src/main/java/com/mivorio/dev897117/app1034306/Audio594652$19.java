/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594652$19 implements Runnable {
  final Audio594652 this$0;

  Audio594652$19(Audio594652 audio594652) {
    this$0 = audio594652;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
