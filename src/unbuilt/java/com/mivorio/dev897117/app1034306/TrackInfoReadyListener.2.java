/*
 * Shows fetched track info in dialog 2 in place of dialog 3. Title and description come from the
 * item. Artist, album and year come from the info, or are empty when it is null, and shoutcast
 * stays empty. Unlike the fallback, the dialog is prepared after the views are filled.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio594640 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio594640 nAudio, AudioItem nItem) {
        audio = nAudio;
        item = nItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        // Dialog 3 is replaced by the track info dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
