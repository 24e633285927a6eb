/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast after removing dialog 3. Unlike the TrackInfoCallback variant, prepareTrackInfoDialog
 * runs before the fields are filled, so only updateTrackInfoViews sees the new values.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Runnable that shows the track info dialog with only the item's own title and description.
 */
final class Audio594641$18 implements Runnable {
    final Audio594641 activity;
    final AudioItem item;

    Audio594641$18(Audio594641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
