/*
 * Runnable that moves an Audio594626 from dialog 3 to dialog 2. It fills the owner's track fields
 * from the captured item alone, with no fetched data.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and Shoutcast
 * status are left blank.
 */
final class Audio594626ShowDialogRunnable implements Runnable {
	final Audio594626 owner;
	final AudioItem item;

	Audio594626ShowDialogRunnable(Audio594626 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so the next request for it builds a new dialog instead of
		// reusing this one.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
