/*
 * Fills the given Audio594675's track info from the AudioItem alone. Title and description come
 * from the item, while artist, album, year and shoutcast are emptied. The lookup state is cleared
 * and dialog 3 removed before any field is written, and dialog 2 is shown only after
 * trackInfoAvailable is set.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594675TrackInfoFallbackTask implements Runnable {
	final Audio594675 audio;
	final AudioItem item;

	Audio594675TrackInfoFallbackTask(final Audio594675 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches a load with no track info, except that the view is refreshed before the
		// fields are filled in.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
	}
}
