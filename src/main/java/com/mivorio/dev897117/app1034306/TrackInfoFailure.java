package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

//Notify failure and remove progress dialog
final class TrackInfoFailure implements Runnable
{
	//Fields -----------------------------------------------------------------

	//For showing toast and removing dialog
	final Audio594679 audio;

	//Constructors -----------------------------------------------------------

	TrackInfoFailure(Audio594679 theA)
	{
		audio = theA;
	}

	//Methods ----------------------------------------------------------------

	@Override
	final public void run()
	{
		//Progress dialog
		audio.removeDialog(3);

		// Toast.makeText needs a thread with a Looper, so run this on the UI thread. Unlike
		// TrackInfoFallback, no track info dialog follows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
