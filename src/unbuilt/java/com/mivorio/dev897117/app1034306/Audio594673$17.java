/*
 * Copies a track info result for one item into Audio594673's track info fields, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, and a null result
 * blanks artist, album and year.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594673$17 implements TrackInfoListener {

    final Audio594673 audio;
    final AudioItem audioItem;
    
	Audio594673$17(Audio594673 audio, AudioItem audioItem) {
		this.audio = audio;
        this.audioItem = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);
        audio.cancelAlarms();

        audio.trackInfoTitle = audioItem.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared every time, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.dismissTrackInfo();
        audio.showingTrackInfo = true;
        audio.scheduleAlarms();
        audio.showDialog(2);
    }
}
