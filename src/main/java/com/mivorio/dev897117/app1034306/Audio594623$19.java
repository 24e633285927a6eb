/*
 * Removes dialog 3 from the activity, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594623$19 implements Runnable {
   final Audio594623 this$0;

   Audio594623$19(Audio594623 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is closed before the toast.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
