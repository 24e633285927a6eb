package com.mivorio.dev897117.app1034306;

/**
 * Same sequence as Audio594654TrackInfoCallback, but title and description are the only fields
 * kept. All others are blanked.
 */
final class AudioItemRunnable implements Runnable {
	private final Audio594654 audio;
	private final AudioItem item;

	AudioItemRunnable(Audio594654 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoLoading();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
