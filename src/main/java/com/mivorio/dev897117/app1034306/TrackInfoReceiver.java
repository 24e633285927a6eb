package com.mivorio.dev897117.app1034306;

//Receives track info and shows it in the track info dialog
final class TrackInfoReceiver implements TrackInfoListener
{
	//Fields -----------------------------------------------------------------

	//Activity that shows the info
	final Audio594679 audio;

	//Item the info was requested for
	final AudioItem item;


	//Constructors -----------------------------------------------------------

	TrackInfoReceiver(Audio594679 theA, AudioItem theItem)
	{
		audio = theA;
		item = theItem;
	}


	//Methods ----------------------------------------------------------------

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		//Progress dialog
		audio.removeDialog(3);
		// Cleared first so values from a previously shown item do not remain.
		Audio594679.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else  //No track info
		{
			// Missing info shows as empty strings rather than null.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio594679.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		//Track info dialog
		audio.showDialog(2);
	}
}
