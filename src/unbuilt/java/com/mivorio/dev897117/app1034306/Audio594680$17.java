/*
 * Copies a TrackInfo result for the captured item into the outer activity's track-info fields. It
 * then removes dialog 3, marks the track info as showing and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594680$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio594680 outer;

    Audio594680$17(Audio594680 activity, AudioItem item1)
    {
       outer = activity;
       item = item1;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio594680.access$4900(outer);
        // The title and description always come from the item and not from the lookup result.
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
        } else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio594680.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio594680.access$5100(outer);
        outer.showDialog(2);
    }
}
