/*
 * Fills the Audio594639 track info fields for one AudioItem when track info arrives, after
 * removing dialog 3, and then shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Track Info listener implementation
 */
final class Audio594639$17 implements TrackInfoListener {
    final Audio594639 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audio594639.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog; artist, album and year become empty strings, and
        // the item's title and description are kept.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The views are updated before showingTrackInfo is set and dialog 2 is shown.
        Audio594639.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio594639$17(Audio594639 audio594639, AudioItem audioitem)
    {
        this$0 = audio594639;
        val$item = audioitem;
    }
}
