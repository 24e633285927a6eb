/*
 * Replaces the getting-track-info dialog with the track info dialog, filled only from the playlist
 * item. Title and description come from the item, and artist, album, year and shoutcast are set to
 * empty strings.
 */
package com.mivorio.dev897117.app1034306;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio594648 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio594648 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio594648.DIALOG_GETTING_TRACK_INFO);
		Audio594648.resetTrackInfoState(owner);

		// Track info taken from the playlist item:
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio594648.prepareTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio594648.DIALOG_TRACK_INFO);
	}
}
