/*
 * Shows track info built only from the captured item: title and description are taken from it and
 * the other trackInfo fields are cleared before dialog 2 is shown.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594622$18 implements Runnable
{
	final com.mivorio.dev897117.app1034306.Audio594622 this$0;
	final com.mivorio.dev897117.app1034306.AudioItem val$item;
	
	Audio594622$18(com.mivorio.dev897117.app1034306.Audio594622 audio, com.mivorio.dev897117.app1034306.AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		com.mivorio.dev897117.app1034306.Audio594622.access$4900(this$0);
		// Unlike Audio594622$17, access$5100 is called here before the fields are set, rather than
		// after showingTrackInfo.
		com.mivorio.dev897117.app1034306.Audio594622.access$5100(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		com.mivorio.dev897117.app1034306.Audio594622.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
