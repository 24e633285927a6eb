/*
 * Shows dialog 2 for the captured item with every track field blank. Unlike the TrackInfoListener
 * in Audio594665$17, refreshTrackViews runs here before the fields are cleared and infoLoaded is
 * set.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594665$18 implements Runnable {
    final Audio594665 outer;
    final AudioItem val$item;

    Audio594665$18(Audio594665 audio594665, AudioItem audioitem) {
        outer = audio594665;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissLoadingState();
        outer.refreshTrackViews();

        outer.itemName = val$item.title;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackExtra = "";
        outer.itemExtra = val$item.description;
        outer.resetTrackFields();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
