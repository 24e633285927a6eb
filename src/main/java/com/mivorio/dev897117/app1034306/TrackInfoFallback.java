package com.mivorio.dev897117.app1034306;

//Remove shown progress dialog and show dialog with unloaded track info
//Will display track title from item track, but unknown other info
final class TrackInfoFallback implements Runnable
{
	//Fields -----------------------------------------------------------------
	final Audio594679 audio;
	final AudioItem item;

	//Constructors -----------------------------------------------------------

	TrackInfoFallback(Audio594679 theA, AudioItem theItem)
	{
		audio = theA;
		item = theItem;
	}

	//Methods ----------------------------------------------------------------

	@Override
	final public void run()
	{
		//Progress dialog
		audio.removeDialog(3);
		Audio594679.resetTrackInfo(audio);
		// The views are refreshed only after the fields below are filled.

		//No current track info => set fallback using item
		audio.trackInfoTitle = item.title;
		// The same empty values TrackInfoReceiver uses when no info arrives.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio594679.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		//Track info dialog
		audio.showDialog(2);
	}
}
