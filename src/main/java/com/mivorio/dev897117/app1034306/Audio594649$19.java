/*
 * Removes dialog 3 from the held activity and then shows a long toast with the
 * unable_to_get_track_info string, keeping no other state.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594649$19 implements Runnable {
   final Audio594649 activity;

   Audio594649$19(Audio594649 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Shown after dialog 3 is removed.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
