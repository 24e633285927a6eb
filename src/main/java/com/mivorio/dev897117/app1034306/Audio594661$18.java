/*
 * Shows the track-info dialog for an item with only its title and description, every other field
 * blank, after removing dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594661$18 implements Runnable {

	final Audio594661 audio;
	final AudioItem item;

	Audio594661$18(Audio594661 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoDialog();
		// Unlike the TrackInfoListener path, the dialog is prepared here before the fields are
		// set.
		audio.prepareTrackInfoDialog();
		audio.mTrackInfoTitle = item.title;
		audio.mTrackInfoArtist = "";
		audio.mTrackInfoAlbum = "";
		audio.mTrackInfoYear = "";
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.mShowingTrackInfo = true;
		audio.showDialog(2);
	}
}
