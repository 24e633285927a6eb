/*
 * Handles a TrackInfoListener result for one AudioItem by writing the Audio594675's track info
 * fields and then showing dialog 2. The lookup dialog is removed and the lookup state cleared
 * before any field is written.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594675TrackInfoLoadedListener implements TrackInfoListener {
	final Audio594675 audio;
	final AudioItem item;

	Audio594675TrackInfoLoadedListener(final Audio594675 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// When no info arrives, artist, album and year are set to empty. Title and description
		// always come from the item.
		if (null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is emptied on both paths, because only the item and the three
		// TrackInfo fields are read here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are filled in before the dialog is prepared, marked available and shown.
		audio.prepareTrackInfoDialog();
		audio.trackInfoAvailable = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
}
