/*
 * Shows dialog 2 with only the item's title and description, with the other fields blank, after
 * removing dialog 3. Unlike the TrackInfoCallback version, updateTrackInfoViews runs right after
 * the reset, before any field is filled.
 */
package com.mivorio.dev897117.app1034306;

// Referenced classes of package com.mivorio.dev897117.app1034306:
//            AudioItem, Audio594655

final class Audio594655$18 implements Runnable {

	final Audio594655 activity;
	final AudioItem audioItem;

	Audio594655$18(Audio594655 audio, AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.updateTrackInfoViews();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
