/*
 * Runs once on the main thread to show track info built from the item alone. It removes dialog 3,
 * calls the activity's access$4900 and access$5100, then copies the item's title and description
 * into the track fields and blanks the other four. Finally it calls access$4700, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Same result as a null trackInfo, except access$5100 runs before the fields are filled instead of
 * after.
 */
final class Audio594651TrackInfoFallbackTask implements Runnable {
	final Audio594651 this$0;
	final AudioItem item;

	Audio594651TrackInfoFallbackTask(Audio594651 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		
    	Audio594651.access$4900(this$0);
    	
    	Audio594651.access$5100(this$0);
    	
    	this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
    	
		Audio594651.access$4700(this$0);
    	
		this$0.showingTrackInfo = true;
		
		this$0.showDialog(2);
	}
}
