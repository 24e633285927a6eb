/*
 * Takes the result of one track info lookup and pours it into the owning Audio594634 screen. The
 * progress dialog is removed and the item's title and description are copied. Artist, album and
 * year come from the result, or are set empty when it is null. The info dialog is then built and
 * shown.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594634TrackInfoCallback implements TrackInfoListener {
	final Audio594634 owner;
	final AudioItem item;

	Audio594634TrackInfoCallback(Audio594634 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before showing the info dialog.
        owner.removeDialog(Audio594634.DIALOG_GETTING_TRACK_INFO);
		owner.onTrackInfoReady();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.createTrackInfoDlg();
		owner.showDialog(Audio594634.DIALOG_TRACK_INFO);
	}
}
