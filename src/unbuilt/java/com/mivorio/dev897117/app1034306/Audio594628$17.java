/*
 * Handles a track-info result for one AudioItem. It removes dialog 3, fills the owner's track-info
 * fields from the result, or with empty strings when the result is null, and then shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594628$17 implements TrackInfoListener
{

	final Audio594628 owner;
	final AudioItem item;

	Audio594628$17(Audio594628 audio594628, AudioItem audioitem)
	{
		owner = audio594628;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio594628.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			String s = "";
			owner.trackInfoAlbum = s;
			owner.trackInfoArtist = s;
			owner.trackInfoYear = s;
		}
		// Cleared in both branches, since the result carries no shoutcast value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio594628.access$4700(owner);
		// Set after all fields are filled and before showDialog(2), which follows the access$4700
		// and access$5100 calls.
		owner.showingTrackInfo = true;
		Audio594628.access$5100(owner);
		owner.showDialog(2);
	}
}
