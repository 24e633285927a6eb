/*
 * Runnable that swaps dialog 3 for dialog 2 and fills the activity's track info from the item
 * alone: title and description are kept, while artist, album, year and comment are blanked. It
 * then marks the info as loaded.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594668$18 implements Runnable {
	final Audio594668 audio;
	final AudioItem audioItem;
	
	Audio594668$18(Audio594668 activity, AudioItem audioitem) {
        audio = activity;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfo();
        audio.infoTitle = audioItem.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = audioItem.description;
        audio.updateTrackInfo();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
