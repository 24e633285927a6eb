/*
 * Handles a track-info result for the captured item: closes dialog 3, fills the outer track
 * fields, marks info loaded, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594665$17 implements TrackInfoListener {
    final Audio594665 outer;
    final AudioItem val$item;

    Audio594665$17(Audio594665 audio594665, AudioItem audioitem) {
        outer = audio594665;
        val$item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.dismissLoadingState();
        outer.itemName = val$item.title;
        // A null trackinfo blanks title, artist and album so values from an earlier track do not
        // remain.
        if (trackinfo != null) {
            outer.trackTitle = trackinfo.title;
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackExtra = "";
        outer.itemExtra = val$item.description;
        outer.resetTrackFields();
        outer.infoLoaded = true;
        outer.refreshTrackViews();
        outer.showDialog(2);
    }
}
