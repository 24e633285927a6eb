/*
 * Fills the activity's track-info fields from a fetched TrackInfo, then shows dialog 2 after
 * removing dialog 3. A null trackInfo leaves artist, album and year empty, while the title and
 * description always come from the item. The fields are set before updateTrackInfoViews and
 * prepareTrackInfoDialog, so both see the new values.
 */
package com.mivorio.dev897117.app1034306;

/**
 * TrackInfoCallback that fills in and shows the track info dialog.
 */
final class Audio594641$17 implements TrackInfoCallback {
    final Audio594641 activity;
    final AudioItem item;

    Audio594641$17(Audio594641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
