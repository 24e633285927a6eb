/*
 * Shows dialog 2 with only the item's title and description and the other fields blank;
 * refreshTrackInfoDialog runs here before the fields are filled.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoFallback implements Runnable
{
	final Audio594674 outer;
	final AudioItem item;

	TrackInfoFallback(Audio594674 audio594674, AudioItem audioitem) {
		outer = audio594674;
		item = audioitem;

	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoState();

		outer.refreshTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoFields();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
