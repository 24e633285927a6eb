/*
 * When track info arrives for an item, closes dialog 3, fills the owner's track-info fields from
 * the item and the info, and then shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594642$17 implements TrackInfoListener
{

	Audio594642$17(Audio594642 audio594642, AudioItem audioitem)
	{
		owner = audio594642;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearStreamInfo();
		owner.trackInfoTitle = item.title;
		// Null info leaves artist, album and year as empty strings, never null.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.initMediaControls();
		owner.showDialog(2);
	}

	final Audio594642 owner;
	final AudioItem item;
}
