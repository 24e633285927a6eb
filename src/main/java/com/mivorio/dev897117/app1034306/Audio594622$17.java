/*
 * Receives track info for one captured AudioItem, fills the Audio594622 instance's trackInfo
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594622$17 implements com.mivorio.dev897117.app1034306.TrackInfoListener
{
	final com.mivorio.dev897117.app1034306.Audio594622 this$0;
	final com.mivorio.dev897117.app1034306.AudioItem val$item;
	
	Audio594622$17(com.mivorio.dev897117.app1034306.Audio594622 audio, com.mivorio.dev897117.app1034306.AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(com.mivorio.dev897117.app1034306.TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		com.mivorio.dev897117.app1034306.Audio594622.access$4900(this$0);
		// Title and description always come from the item, never from trackInfo.
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		com.mivorio.dev897117.app1034306.Audio594622.access$4700(this$0);
		this$0.showingTrackInfo = true;
		com.mivorio.dev897117.app1034306.Audio594622.access$5100(this$0);
		this$0.showDialog(2);
	}
}
