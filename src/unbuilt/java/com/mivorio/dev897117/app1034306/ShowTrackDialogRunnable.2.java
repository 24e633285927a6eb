/*
 * Shows the track info dialog for an AudioItem with no looked-up track details. It closes dialog
 * 3, clears artist, album, genre and comment, keeps the item's title and description, refreshes
 * the activity and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class ShowTrackDialogRunnable implements Runnable {
	final Audio594638 activity;
	final AudioItem item;
	
	ShowTrackDialogRunnable(Audio594638 audio594638, AudioItem a) {
		activity = audio594638;
		item = a;
	}
	@Override
	public final void run() {
	    // Remove the waiting dialog.
		activity.removeDialog(3);
		activity.onTrackInfoRequestDone();
		activity.prepareTrackInfoDialog();

		activity.trackTitle = item.title;
		
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfo();

		// Show the Track Info dialog.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
