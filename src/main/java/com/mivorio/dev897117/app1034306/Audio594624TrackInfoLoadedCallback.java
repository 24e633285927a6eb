/*
 * TrackInfoListener for one AudioItem: when the lookup answers, it closes the owner's
 * getting-track-info dialog, refills the owner's track info fields and shows the track info
 * dialog. Title and description always come from the item, while artist, album and year come from
 * the result.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594624TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio594624 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio594624.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Without track info the artist, album and year fields are set empty, so the previous
		// track's values are cleared.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is emptied whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Set after the dialog fields are prepared and before dialog 2 is shown.
		owner.resume_after_setup = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio594624.DIALOG_TRACK_INFO);
	}
	Audio594624TrackInfoLoadedCallback(Audio594624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
