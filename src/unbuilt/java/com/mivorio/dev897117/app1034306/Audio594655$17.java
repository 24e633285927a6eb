/*
 * Fills the activity's track-info fields when info for one audio item arrives, then shows dialog 2
 * after removing dialog 3. Title and description always come from the item. Artist, album and year
 * come from trackinfo, or are blank when it is null.
 */
package com.mivorio.dev897117.app1034306;

// Referenced classes of package com.mivorio.dev897117.app1034306:
//            TrackInfoCallback, TrackInfo, AudioItem, Audio594655

final class Audio594655$17 implements TrackInfoCallback {

	final Audio594655 activity;
	final AudioItem audioItem;

	Audio594655$17(Audio594655 audio, AudioItem audioitem) {
		activity = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Formatting runs after every field is set and before the views are updated.
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}
}
