/*
 * Fills the activity's track-info fields from a looked-up TrackInfo for one item and then shows
 * its info dialog.
 */
package com.mivorio.dev897117.app1034306;

final class InfoResultListener implements TrackInfoListener {
    final Audio594656 audio;
    final AudioItem item;

    InfoResultListener(Audio594656 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
        audio.markTrackInfoUpdated();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked; the title and
        // description come from the item in both cases.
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

        // The views are refreshed and the flag is set before the dialog is prepared and shown.
        audio.updateTrackInfoViews();
		
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
