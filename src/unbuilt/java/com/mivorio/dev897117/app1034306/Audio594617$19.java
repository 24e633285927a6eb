/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594617$19 implements Runnable {

	    final Audio594617 owner;

	    Audio594617$19(Audio594617 owner) {
	        this.owner = owner;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(3);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
