/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then refreshes
 * the views and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoUpdateCallback implements TrackInfoListener {
	final Audio594643 activity;
	final AudioItem item;

	TrackInfoUpdateCallback(Audio594643 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo info) {			
		activity.removeDialog(3);
		activity.clearTrackInfo();

		activity.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so nothing from an earlier track remains
		// shown.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		// The dialog is prepared from the fields just set, before showDialog displays it.
		activity.prepareTrackInfoDialog();

		activity.showDialog(2);
	}
}
