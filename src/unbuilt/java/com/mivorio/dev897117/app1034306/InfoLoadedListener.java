/*
 * Fills the owner's track-info fields from a loaded TrackInfo and the AudioItem, then refreshes
 * the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class InfoLoadedListener implements TrackInfoListener {
	final AudioItem item;

	InfoLoadedListener(Audio594636 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio594636 owner;

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.stopTimeTicker();

		owner.trackInfoTitle = item.title;

		// A null result sets artist, album and year to empty strings rather than leaving values
		// from a previous item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.showTrackInfoDescription();
		owner.showDialog(2);
	}
}
