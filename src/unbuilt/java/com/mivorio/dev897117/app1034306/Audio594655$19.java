/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained. A duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev897117.app1034306:
//            Audio594655

final class Audio594655$19 implements Runnable {

	final Audio594655 activity;

	Audio594655$19(Audio594655 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, com.mivorio.dev897117.app1034306.R.string.unable_to_get_track_info, 1).show();
	}
}
