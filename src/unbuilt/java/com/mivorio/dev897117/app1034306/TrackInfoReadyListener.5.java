/*
 * Fills the owner's track-info fields from one item and its fetched info, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReadyListener implements TrackInfoListener {
	private final Audio594669 owner;
	private final AudioItem item;
	
	TrackInfoReadyListener(Audio594669 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoViews();
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track do not
		// remain.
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
		// Shoutcast is always cleared; title and description always come from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
