/*
 * Shows track info for one item without tags: the title and description come from the item and the
 * other fields are blanked before dialog 2 opens.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594621$18 implements Runnable {
	final
	Audio594621 outer;

	Audio594621$18(Audio594621 audio594621, AudioItem audioitem)
	{
		outer = audio594621;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.dismissTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}
