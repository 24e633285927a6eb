/*
 * Fills the owner's track-info fields for one item from a TrackInfo, then swaps the progress
 * dialog for the track-info dialog.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio594648 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio594648 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio594648.DIALOG_GETTING_TRACK_INFO);
		Audio594648.resetTrackInfoState(owner);

		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio594648.prepareTrackInfoViews(owner);
		// The flag is set before showDialog is called.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio594648.DIALOG_TRACK_INFO);
	}
}
