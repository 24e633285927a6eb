/*
 * Does the same as the track info callback with no lookup result: it keeps only the item's title
 * and description, blanks the other fields, and shows dialog 2. Alarms are rescheduled before the
 * fields are set.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594673$18 implements Runnable {

    final Audio594673 audio;
    final AudioItem audioItem;
    
	Audio594673$18(Audio594673 audio, AudioItem audioItem) {
		this.audio = audio;
        this.audioItem = audioItem;
	}

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelAlarms();
        audio.scheduleAlarms();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.dismissTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
