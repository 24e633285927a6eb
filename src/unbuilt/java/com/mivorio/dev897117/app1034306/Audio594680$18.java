/*
 * Opens dialog 2 for the captured item using only its title and description, after removing dialog
 * 3.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594680$18 implements Runnable{
    final AudioItem item;
    final Audio594680 outer;

    Audio594680$18(Audio594680 activity, AudioItem item1)
    {
   outer = activity;
   item = item1;
   
}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio594680.access$4900(outer);
		Audio594680.access$5100(outer);
        // No lookup result is used here, so artist, album, year and shoutcast are all cleared.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio594680.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
