/*
 * Fills the track-info fields on Audio594633 from loaded metadata and shows dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio594633 owner;
	final AudioItem item;

	TrackInfoDialogListener(Audio594633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio594633.access$4900(owner);
		owner.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio594633.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio594633.access$5100(owner);
		owner.showDialog(2);
	}
}
