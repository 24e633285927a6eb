/*
 * Shows the track-info dialog for one audio item using only its title and description; the other
 * fields are blanked.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594635$18 implements Runnable {

	final Audio594635 owner;
	private final AudioItem item;
	
	Audio594635$18(Audio594635 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		// Unlike the listener path, the dialog is prepared here before the fields are set.
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoText();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
