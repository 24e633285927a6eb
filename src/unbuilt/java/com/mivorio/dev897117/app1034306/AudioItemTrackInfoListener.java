/*
 * Receives the result of a track-info request for one AudioItem. It closes dialog 3 and copies the
 * title and description from the item, and artist, album and genre from the result when there is
 * one. It then refreshes the activity's track fields and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audio594638 activity;

	final AudioItem item;
	
	AudioItemTrackInfoListener(Audio594638 audio594638, AudioItem a) {
		activity = audio594638;
		item = a;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove any waiting dialog.
		activity.removeDialog(3);
		activity.onTrackInfoRequestDone();

		activity.trackTitle = item.title;

		// A null result leaves artist, album and genre empty, so the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			// Use the returned track information.
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}

		activity.trackComment = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfo();

		// Show the Track Info dialog.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
	
}
