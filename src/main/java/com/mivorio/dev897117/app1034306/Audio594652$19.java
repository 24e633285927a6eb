package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594652$19 implements Runnable {
  final Audio594652 this$0;

  Audio594652$19(Audio594652 paramAudio594652) {
    this$0 = paramAudio594652;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG, so the message stays up for the longer period.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
