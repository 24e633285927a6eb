/*
 * Handles a track-info result for one item. It closes dialog 3, resets and refills the info
 * fields, and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594676$17 implements TrackInfoListener {
    final Audio594676 audio;
    final AudioItem item;

    Audio594676$17(Audio594676 audio594676, AudioItem audioItem) {
        audio = audio594676;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The lookup is ended before the track fields change. prepareTrackInfoDialog runs only
        // after trackInfoLoaded is set.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is always blank, and title and description come from the item, not the
        // lookup.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoLoaded = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
