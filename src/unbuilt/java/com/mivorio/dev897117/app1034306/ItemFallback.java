/*
 * Fills the activity's info fields from the item alone: it keeps the title and URL and blanks
 * artist, album, genre and comment. It then applies them, marks dialog 2 as shown and opens it.
 */
package com.mivorio.dev897117.app1034306;

final class ItemFallback implements Runnable {

	final Audio594625 activity;
	final AudioItem item;

	ItemFallback(Audio594625 param, AudioItem item) {
		this.activity = param;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.updateTrackInfoState();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.applyTrackInfo();

		activity.infoDialogShown = true;
		activity.showDialog(2);
	}

}
