/*
 * When the item's tags are read, closes dialog 3, fills the outer track-info fields from the item
 * and tags, applies them and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594621$17 implements TrackTagsListener {
	final
	Audio594621 outer;

	Audio594621$17(Audio594621 audio594621, AudioItem audioitem)
	{
		outer = audio594621;
		item = audioitem;
	}

	@Override
	public final void onTagsRead(TrackTags tags)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null tags give empty strings, not null, for artist, album and year.
		if(tags != null)
		{
			outer.trackInfoArtist = tags.artist;
			outer.trackInfoAlbum = tags.album;
			outer.trackInfoYear = tags.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfo();
		outer.showDialog(2);
	}

	final AudioItem item;
}
