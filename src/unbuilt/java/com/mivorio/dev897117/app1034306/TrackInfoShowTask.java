package com.mivorio.dev897117.app1034306;

/**
 * A task that shows the track info dialog with only the item's own title and description.
 * 
 */
final class TrackInfoShowTask implements Runnable {
	private final Audio594669 owner;
	private final AudioItem item;
	
	TrackInfoShowTask(Audio594669 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Must be public in order to implement Runnable.
	@Override
    public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoViews();
		// Prepared before the fields are set, unlike in TrackInfoReadyListener. Only the item's
		// own title and description are filled in.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
