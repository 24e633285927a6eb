/*
 * Fills the owning activity's track-info fields for one audio item when track info arrives, then
 * shows the track-info dialog; the title and description always come from the item.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594635$17 implements TrackInfoListener {

	final Audio594635 owner;
	private final AudioItem item;
	
	Audio594635$17(Audio594635 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoText();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
