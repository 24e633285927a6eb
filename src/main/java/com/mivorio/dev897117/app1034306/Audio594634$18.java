/*
 * Closes the progress dialog and opens the track-info dialog, taking title and description from
 * the item and blanking every other field.
 */
package com.mivorio.dev897117.app1034306;

final class ShowInfoRunnable implements Runnable {
	final Audio594634 owner;
	final AudioItem item;

	ShowInfoRunnable(Audio594634 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
    public final void run() {
        owner.removeDialog(Audio594634.DIALOG_GETTING_TRACK_INFO);
		owner.onTrackInfoReady();
		owner.createTrackInfoDlg();
		// These fields are set after createTrackInfoDlg and applied by updateTrackInfo.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio594634.DIALOG_TRACK_INFO);
	}
}
