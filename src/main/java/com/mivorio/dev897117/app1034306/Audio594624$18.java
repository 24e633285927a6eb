package com.mivorio.dev897117.app1034306;

final class ShowTrackRunnable implements Runnable {
	final Audio594624 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(Audio594624.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		// Same dialog setup as the track info callback, but the artist, album and year are always
		// empty.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.resume_after_setup = true;
		owner.showDialog(Audio594624.DIALOG_TRACK_INFO);
	}
	ShowTrackRunnable(Audio594624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
