/*
 * Fills an Audio594643's track-info fields from the item's own title and description, blanks
 * artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Shows the item's own title and description, with the artist, album, year and shoutcast fields
 * left blank.
 */
final class Audio594643TrackInfoFallback implements Runnable {
	final Audio594643 activity;
	final AudioItem item;

	Audio594643TrackInfoFallback(Audio594643 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}
	
	@Override
	final public void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();

		// Every field is assigned, and showingTrackInfo is set, before showDialog(2) runs.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
