/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description. Artist, album,
 * year and shoutcast are left empty. Old info is cleared and the dialog prepared before the fields
 * are set and the views refreshed.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoFallback implements Runnable {
    final Audio594640 audio;
    final AudioItem item;

    TrackInfoFallback(Audio594640 nAudio, AudioItem nItem) {
        audio = nAudio;
        item = nItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is replaced by the track info dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
 }
