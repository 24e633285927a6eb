/*
 * Runnable that closes dialog 3 and other track-info dialogs, then shows dialog 2 full screen with
 * only the item's title and description.
 */
package com.mivorio.dev897117.app1034306;

final class EmptyTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio594646 activity;
	
	EmptyTrackInfoRunnable(final Audio594646 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialogs();
        activity.setDialogFullScreen();

        activity.trackInfoTitle = item.title;
        // The fields this runnable has no data for get empty strings, not null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
		activity.setTrackInfoViewValues();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
