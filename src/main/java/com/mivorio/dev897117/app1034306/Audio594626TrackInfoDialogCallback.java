/*
 * Turns a TrackInfoListener result for one AudioItem into the owner's track info dialog. It closes
 * dialog 3, resets the owner's track fields and refills them from the item and the result. It then
 * marks the info as shown, prepares the dialog and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594626TrackInfoDialogCallback implements TrackInfoListener {
	final Audio594626 owner;
	final AudioItem item;

	Audio594626TrackInfoDialogCallback(Audio594626 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are refreshed and dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year. The Shoutcast status is cleared either way.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShown = true;
		// Here the views are updated before the dialog is prepared, the reverse of the order in
		// Audio594626ShowDialogRunnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
