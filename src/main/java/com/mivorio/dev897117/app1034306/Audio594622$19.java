/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no item is
 * involved.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594622$19 implements Runnable
{
	final com.mivorio.dev897117.app1034306.Audio594622 this$0;
	
	Audio594622$19(com.mivorio.dev897117.app1034306.Audio594622 audio) {
		this$0 = audio;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, com.mivorio.dev897117.app1034306.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
