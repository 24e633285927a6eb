/*
 * Shows the track-info dialog with no fetched data. It removes dialog 3, resets and prepares the
 * display, and takes the title and description from the item. It then blanks artist, album, year
 * and trackInfoShoutcast, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594617$18 implements Runnable {

	    final Audio594617 owner;
	    final AudioItem item;

	    Audio594617$18(Audio594617 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.prepareTrackInfoDisplay();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
	    }
	}
