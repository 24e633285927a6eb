/*
 * Callback that, when track info is ready, closes dialog 3 and other track-info dialogs, fills the
 * activity's track-info fields from the item and the result, and shows dialog 2 full screen.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReadyListener implements TrackInfoListener {
	final AudioItem item;
	final Audio594646 activity;
	
	TrackInfoReadyListener(final Audio594646 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public void onTrackInfoReady(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialogs();
        
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
	        activity.trackInfoArtist = trackInfo.artist;
	        activity.trackInfoAlbum = trackInfo.album;
	        activity.trackInfoYear = trackInfo.year; 
        } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, and the description comes from the item, not
        // from the lookup result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoViewValues();
        activity.showingTrackInfo = true;
        activity.setDialogFullScreen();
        activity.showDialog(2);
    }

}
