/*
 * Fills the activity's track-info fields when track info arrives, then shows dialog 2 after
 * removing dialog 3. The captured track always supplies the title and description, and a null
 * result blanks artist, album and year.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594658$17 implements TrackInfoListener {
    final Audio594658 activity;
    final AudioItem val$track;

    Audio594658$17(Audio594658 a1, AudioItem audioitem) {
        activity = a1;
        val$track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = val$track.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$track.description;
        activity.updateTrackInfoPanel();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
