/*
 * Copies fetched track info and the stored item into the owner's track fields, with the
 * Audio594651 access$ helpers running in a fixed order between steps, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio594651 this$0;
	final AudioItem item;

	TrackInfoReadyListener(Audio594651 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
    	
    	Audio594651.access$4900(this$0);
    	
    	this$0.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year with empty strings.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
    	
		Audio594651.access$4700(this$0);
    	
    	this$0.showingTrackInfo = true;
		
		Audio594651.access$5100(this$0);
    	this$0.showDialog(2);
	}
}
