/*
 * Clears the getting-info dialog from the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {

   InfoErrorRunnable (Audio594678 owner)
   {
      this.owner = owner;
   }

   final Audio594678 owner;
   
@Override
public final void run()
    {
      owner.removeDialog (Audio594678.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
