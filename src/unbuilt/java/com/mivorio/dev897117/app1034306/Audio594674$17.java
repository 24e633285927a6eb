/*
 * Fills Audio594674's track-info fields and shows dialog 2 after removing dialog 3. Title and
 * description always come from the item, and artist, album and year come from the result or are
 * empty when it is null. clearTrackInfoState runs before any field is assigned.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio594674 outer;
	final AudioItem item;

	TrackInfoReceiver(Audio594674 audio594674, AudioItem audioitem) {
		outer = audio594674;
		item = audioitem;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfoState();

		outer.trackInfoTitle = item.title;

		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoFields();
		
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
	}

}
