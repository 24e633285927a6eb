/*
 * Shows dialog 2 using only the item's title and description, with every other track-info field
 * cleared; unlike the loaded-info path, the media controls are initialised before the fields are
 * set.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594642$18 implements Runnable
{

	Audio594642$18(Audio594642 audio594642, AudioItem audioitem)
	{
		owner = audio594642;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearStreamInfo();
		owner.initMediaControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio594642 owner;
	final AudioItem item;
}
