/*
 * Takes the result of a track info lookup for one AudioItem and loads it into the given
 * Audio594654 screen. Title and description always come from the item, while artist, album and
 * year come from the result when there is one. The comment is cleared before the screen refreshes
 * and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594654TrackInfoCallback implements TrackInfoListener {
	private final Audio594654 audio;
	private final AudioItem item;

	Audio594654TrackInfoCallback(Audio594654 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		// Without track info the fields become empty strings rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		// Set only after the fields are filled and refreshed, just before the dialog is shown.
		audio.trackInfoLoaded = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
