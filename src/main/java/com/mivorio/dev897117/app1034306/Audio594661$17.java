/*
 * Fills the track-info fields of Audio594661 from a lookup result and shows dialog 2 after
 * removing dialog 3; when info is null, artist, album and year become empty strings.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594661$17 implements TrackInfoListener {

	final Audio594661 audio;
	final AudioItem item;

	Audio594661$17(Audio594661 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoDialog();
		audio.mTrackInfoTitle = item.title;
		if (info != null) {
			audio.mTrackInfoArtist = info.artist;
			audio.mTrackInfoAlbum = info.album;
			audio.mTrackInfoYear = info.year;
		} else {
			audio.mTrackInfoArtist = "";
			audio.mTrackInfoAlbum = "";
			audio.mTrackInfoYear = "";
		}
		// Cleared in both branches so text left from an earlier item does not show.
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.mShowingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
