/*
 * Closes dialog 3 and opens dialog 2, filled only from the item, with artist, album, genre and
 * comment blanked.
 */
package com.mivorio.dev897117.app1034306;

final class ShowTrackDialogRunnable implements Runnable {
	final Audio594633 owner;
	final AudioItem item;

	ShowTrackDialogRunnable(Audio594633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio594633.access$4900(owner);
		Audio594633.access$5100(owner);
		owner.infoTitle = item.title;
		// No track metadata exists on this path, so these owner fields are cleared instead of
		// keeping values from an earlier dialog.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio594633.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
