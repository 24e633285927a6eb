/*
 * Shows dialog 2 for the captured track after removing dialog 3, filling only title and
 * description and leaving the other track-info fields empty.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594658$18 implements Runnable {
    final Audio594658 activity;
    final AudioItem val$track;

    Audio594658$18(Audio594658 a1, AudioItem audioitem) {
        activity = a1;
        val$track = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, unlike the listener that sets
        // the fields first.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = val$track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$track.description;
        activity.updateTrackInfoPanel();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
