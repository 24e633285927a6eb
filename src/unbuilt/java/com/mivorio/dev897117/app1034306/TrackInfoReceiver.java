/*
 * Copies received track info into the activity, taking the title and URL from the item and
 * blanking the comment; a null info blanks artist, album and genre instead. It then applies the
 * fields, updates the state and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReceiver implements TrackInfoListener {

	final Audio594625 activity;
	final AudioItem item;

	TrackInfoReceiver(Audio594625 audio594625, AudioItem item) {
		this.activity = audio594625;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.applyTrackInfo();

		activity.infoDialogShown = true;
		activity.updateTrackInfoState();
		activity.showDialog(2);
	}

}
