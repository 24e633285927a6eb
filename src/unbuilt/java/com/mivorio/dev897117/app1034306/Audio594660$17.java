/*
 * Fills the owner's track info fields for one audio item from the received info, or with empty
 * strings when it is null, then shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594660$17 implements TrackInfoListener {
	final Audio594660 outer;
	final AudioItem item;

	Audio594660$17(final Audio594660 owner, AudioItem audioItem) {
		outer = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the track info progress dialog, dialog 2 shows the track info.
		outer.removeDialog(3);
		Audio594660.access$4900(outer);
		outer.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.mTrackInfoArtist = trackInfo.artist;
			outer.mTrackInfoAlbum = trackInfo.album;
			outer.mTrackInfoYear = trackInfo.year;
		} else {
			outer.mTrackInfoArtist = "";
			outer.mTrackInfoAlbum = "";
			outer.mTrackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the description always comes from the item,
		// not from the track info.
		outer.mTrackInfoShoutcast = "";
		outer.mTrackInfoDescription = item.description;
		Audio594660.access$4700(outer);
		outer.mShowingTrackInfo = true;
		Audio594660.access$5100(outer);
		outer.showDialog(2);
	}
}
