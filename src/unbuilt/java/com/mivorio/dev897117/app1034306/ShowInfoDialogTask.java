/*
 * Shows the track-info dialog using only the item's own title and description, clearing artist,
 * album, year and shoutcast text to empty strings.
 */
package com.mivorio.dev897117.app1034306;

final class ShowInfoDialogTask implements Runnable {
	final AudioItem item;

	ShowInfoDialogTask(Audio594636 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio594636 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTimeTicker();
		// The description view is shown here before the fields are updated.
		owner.showTrackInfoDescription();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
